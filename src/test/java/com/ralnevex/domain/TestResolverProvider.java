package com.ralnevex.domain;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.net.spi.InetAddressResolver;
import java.net.spi.InetAddressResolverProvider;
import java.util.stream.Stream;

/**
 * The JVM's name resolver in the tests: one name that resolves to the IPv6 address ::1, as no name
 * on this machine does, and every other name handed to the built-in resolver.
 */
public final class TestResolverProvider extends InetAddressResolverProvider {

    static final String IPV6_NAME = "ipv6-only.test";

    @Override
    public InetAddressResolver get(Configuration configuration) {
        InetAddressResolver builtin = configuration.builtinResolver();
        return new InetAddressResolver() {
            @Override
            public Stream<InetAddress> lookupByName(String host, LookupPolicy policy) throws UnknownHostException {
                return IPV6_NAME.equals(host)
                        ? Stream.of(InetAddress.getByAddress(host, InetAddress.getByName("::1").getAddress()))
                        : builtin.lookupByName(host, policy);
            }

            @Override
            public String lookupByAddress(byte[] address) throws UnknownHostException {
                return builtin.lookupByAddress(address);
            }
        };
    }

    @Override
    public String name() {
        return "ralnevex-test";
    }
}
