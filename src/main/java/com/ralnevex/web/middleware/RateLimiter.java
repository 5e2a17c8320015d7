/*
 * Limits requests per client with a sliding window held in memory: each client id maps to a queue
 * of timestamps of its accepted requests. isAllowed prunes timestamps older than the window, then
 * accepts and records the request only while fewer than maxRequests remain. Refused requests are
 * not recorded. Every hundredth isAllowed call also sweeps all clients, pruning old timestamps and
 * dropping clients whose queue is empty.
 */
package com.ralnevex.web.middleware;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 基于内存的速率限制器。
 *
 * <p>使用滑动窗口算法实现每客户端速率限制。
 */
public class RateLimiter {

    private final int maxRequests;
    private final Duration window;
    private final ConcurrentHashMap<String, ClientState> clients;
    private final AtomicInteger requestCounter;
    /**
     * Cleanup runs when the shared counter reaches 100, 200 and so on, not on a timer.
     */
    private static final int CLEANUP_INTERVAL = 100;

    /**
     * 创建速率限制器。
     *
     * @param maxRequests 窗口内最大请求数
     * @param window 时间窗口
     */
    public RateLimiter(int maxRequests, Duration window) {
        if (maxRequests <= 0) {
            throw new IllegalArgumentException("maxRequests must be positive");
        }
        this.maxRequests = maxRequests;
        this.window = Objects.requireNonNull(window, "window must not be null");
        // The null check comes first so that isZero is never called on null.
        if (window.isZero() || window.isNegative()) {
            throw new IllegalArgumentException("window must be positive");
        }
        this.clients = new ConcurrentHashMap<>();
        this.requestCounter = new AtomicInteger(0);
    }

    /**
     * 检查请求是否允许。
     *
     * @param clientId 客户端标识
     * @return 如果请求允许返回 true
     */
    public boolean isAllowed(String clientId) {
        Objects.requireNonNull(clientId, "clientId must not be null");

        // 定期清理过期记录
        if (requestCounter.incrementAndGet() % CLEANUP_INTERVAL == 0) {
            cleanup();
        }

        // Each distinct clientId keeps an entry until cleanup finds its queue empty. The request is
        // recorded inside compute, so cleanup cannot drop the state between lookup and record.
        boolean[] allowed = new boolean[1];
        // compute runs the lambda under the map's lock for this key. The one-element array carries
        // the verdict out, because a lambda cannot assign a local variable.
        clients.compute(clientId, (k, state) -> {
            ClientState current = state != null ? state : new ClientState();
            allowed[0] = current.tryRequest(maxRequests, window);
            return current;
        });
        return allowed[0];
    }

    /**
     * 获取客户端的剩余请求数。
     *
     * @param clientId 客户端标识
     * @return 剩余请求数
     */
    public int getRemainingRequests(String clientId) {
        ClientState state = clients.get(clientId);
        if (state == null) {
            // An unknown client gets the full quota, and no entry is created for it.
            return maxRequests;
        }
        // This read also prunes that client's expired timestamps.
        return state.getRemaining(maxRequests, window);
    }

    /**
     * 清理过期的请求记录。
     */
    private void cleanup() {
        Instant cutoff = Instant.now().minus(window);
        clients.forEach((clientId, state) -> {
            state.removeExpired(cutoff);
            // Checked and removed under the map's lock for the key, as isAllowed records under it.
            clients.computeIfPresent(clientId, (k, current) -> current.isEmpty() ? null : current);
        });
    }

    /**
     * 单个客户端的内部状态。
     */
    private static class ClientState {
        private final Queue<Instant> requests = new ConcurrentLinkedQueue<>();

        /**
         * Example: with maxRequests 3 and a window of 1s, requests at 0.0, 0.2 and 0.4 are
         * accepted and one at 0.5 is refused. At 1.1 the cutoff is 0.1, so 0.0 is pruned and the
         * request is accepted.
         */
        boolean tryRequest(int maxRequests, Duration window) {
            Instant now = Instant.now();
            Instant cutoff = now.minus(window);

            // 清理过期请求
            removeExpired(cutoff);

            // 检查速率限制
            synchronized (this) {
                // The size check and the add share the monitor used by removeExpired.
                if (requests.size() < maxRequests) {
                    requests.add(now);
                    return true;
                }
            }
            return false;
        }

        int getRemaining(int maxRequests, Duration window) {
            Instant cutoff = Instant.now().minus(window);
            removeExpired(cutoff);
            int used = requests.size();
            return Math.max(0, maxRequests - used);
        }

        synchronized void removeExpired(Instant cutoff) {
            while (!requests.isEmpty()) {
                Instant oldest = requests.peek();
                // New timestamps go to the tail, so pruning stops at the first one still inside
                // the window. A timestamp equal to the cutoff is kept.
                if (oldest != null && oldest.isBefore(cutoff)) {
                    requests.poll();
                } else {
                    break;
                }
            }
        }

        boolean isEmpty() {
            return requests.isEmpty();
        }
    }
}
