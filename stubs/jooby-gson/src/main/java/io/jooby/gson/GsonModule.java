// Stand-in for io.jooby:jooby-gson, which is served for Jooby 2.x only: a Jooby 3 extension that
// reads JSON request bodies and writes handler results as application/json, both with Gson.
package io.jooby.gson;

import com.google.gson.Gson;

import io.jooby.Context;
import io.jooby.Extension;
import io.jooby.Jooby;
import io.jooby.MediaType;
import io.jooby.MessageDecoder;
import io.jooby.MessageEncoder;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

public class GsonModule implements Extension, MessageDecoder, MessageEncoder {

    private final Gson gson = new Gson();

    @Override
    public void install(Jooby application) {
        application.decoder(MediaType.json, this);
        application.encoder(MediaType.json, this);
    }

    @Override
    public Object decode(Context ctx, Type type) throws Exception {
        try (Reader reader = new InputStreamReader(ctx.body().stream(), StandardCharsets.UTF_8)) {
            Object value = gson.fromJson(reader, type);
            if (value == null) {
                throw new IllegalArgumentException("Empty JSON body");
            }
            return value;
        }
    }

    @Override
    public byte[] encode(Context ctx, Object value) {
        ctx.setDefaultResponseType(MediaType.json);
        return gson.toJson(value).getBytes(StandardCharsets.UTF_8);
    }
}
