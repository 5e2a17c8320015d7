/*
 * Builds a Jooby web application that serves a single-page dashboard from the classpath and a JSON
 * API over logs and statistics. The two login routes compare the posted credentials with one
 * configured admin pair and return a token from AuthHandler. Every other API route first passes a
 * middleware that checks the Bearer token, stores the username as a request attribute, and
 * consults the RateLimiter keyed by remote address before handing on. Query handlers turn path and
 * query parameters into a LogQueryRequest, wait up to 30 seconds on the service's future, and
 * report any exception as a 500 carrying its message; an IllegalArgumentException that escapes a
 * handler becomes a 400.
 */
package com.ralnevex.web;

import com.ralnevex.api.LogType;
import io.jooby.Context;
import io.jooby.Jooby;
import io.jooby.MediaType;
import io.jooby.StatusCode;
import io.jooby.gson.GsonModule;
import io.jooby.handler.CorsHandler;
import com.ralnevex.web.auth.AuthHandler;
import com.ralnevex.web.auth.AuthResult;
import com.ralnevex.web.dto.LogQueryRequest;
import com.ralnevex.web.middleware.RateLimiter;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Controller for the web dashboard.
 * <p>
 * 处理所有 HTTP 请求，包括：
 * <ul>
 *   <li>静态资源服务 (HTML, CSS, JS)</li>
 *   <li>认证 API (登录)</li>
 *   <li>日志查询 API</li>
 *   <li>统计 API</li>
 * </ul>
 * </p>
 */
public class WebDashboardController {

    private final WebDashboardService service;
    private final AuthHandler authHandler;
    private final RateLimiter rateLimiter;
    /**
     * One account only: handleLogin compares against these two strings with equals, so changing
     * credentials means constructing a new controller.
     */
    private final String adminUsername;
    private final String adminPassword;

    /** Token 有效期（秒）- 24小时 */
    private static final long TOKEN_EXPIRATION_SECONDS = 86400L;

    /**
     * 创建控制器实例。
     *
     * @param service 查询服务
     * @param authHandler 认证处理器
     * @param rateLimiter 限流器
     * @param adminUsername 管理员用户名
     * @param adminPassword 管理员密码
     */
    public WebDashboardController(
            WebDashboardService service,
            AuthHandler authHandler,
            RateLimiter rateLimiter,
            String adminUsername,
            String adminPassword) {
        // Null dependencies fail here at construction rather than on the first request that would
        // use them.
        this.service = Objects.requireNonNull(service, "service");
        this.authHandler = Objects.requireNonNull(authHandler, "authHandler");
        this.rateLimiter = Objects.requireNonNull(rateLimiter, "rateLimiter");
        this.adminUsername = Objects.requireNonNull(adminUsername, "adminUsername");
        this.adminPassword = Objects.requireNonNull(adminPassword, "adminPassword");
    }

    /**
     * 创建并配置 Jooby 应用。
     *
     * @return 配置好的 Jooby 实例
     */
    public Jooby createApp() {
        // Double-brace initialization: the anonymous Jooby subclass registers all routes in its
        // instance initializer, and the lambdas capture this controller's fields.
        return new Jooby() {{
            // 安装 JSON 模块 (使用 Gson)
            install(new GsonModule());
            
            // 注册 CORS 处理器
            use(new CorsHandler());
            
            // 静态资源服务
            assets("/assets/*", "/web/assets");
            assets("/favicon.ico", "/web/favicon.ico");

            // 登录接口（不需要认证）- 同时支持 /api/login 和 /api/auth/token
            post("/api/login", ctx -> handleLogin(ctx));
            // Both login paths share one handler and sit outside the routes group below, so they
            // are reachable without a token.
            post("/api/auth/token", ctx -> handleLogin(ctx));

            // 需要认证的 API 路由
            routes(() -> {
                // This middleware wraps only the routes declared inside this routes block, so
                // login, assets and the SPA fallback never see it.
                use(next -> (Context ctx) -> {
                    // 检查 Authorization header
                    String authHeader = ctx.header("Authorization").valueOrNull();
                    // The prefix check is case-sensitive, so "bearer abc" is rejected with 401.
                    if (authHeader == null || !authHeader.startsWith("Bearer ")) {
                        ctx.setResponseCode(StatusCode.UNAUTHORIZED);
                        return Map.of("error", "Missing or invalid Authorization header");
                    }

                    // Seven is the length of "Bearer ", so "Bearer abc" yields "abc"; a header of
                    // exactly "Bearer " yields an empty token that is left to validateToken.
                    String token = authHeader.substring(7);
                    AuthResult result = authHandler.validateToken(token);
                    // A rejected token returns 401 here, before the rate limiter is consulted.
                    if (!result.valid()) {
                        ctx.setResponseCode(StatusCode.UNAUTHORIZED);
                        return Map.of("error", result.error());
                    }

                    // 将用户名存入请求属性
                    ctx.setAttribute("username", result.username());
                    
                    // 应用限流
                    String clientId = ctx.getRemoteAddress();
                    // The limiter runs only after a token validates, and it uses the same instance
                    // and the same key as handleLogin, so logins and API calls from one address
                    // are checked by one limiter.
                    if (!rateLimiter.isAllowed(clientId)) {
                        ctx.setResponseCode(StatusCode.TOO_MANY_REQUESTS);
                        return Map.of("error", "Rate limit exceeded");
                    }
                    
                    // Reached only when the header, the token and the rate limit all pass.
                    return next.apply(ctx);
                });

                // 日志查询
                get("/api/logs", ctx -> handleGetLogs(ctx));
                get("/api/logs/player/{name}", ctx -> handleGetLogsByPlayer(ctx));
                get("/api/logs/type/{type}", ctx -> handleGetLogsByType(ctx));
                get("/api/logs/search", ctx -> handleSearchLogs(ctx));
                get("/api/stats", ctx -> handleGetStats(ctx));
            });

            // SPA 回退 - 所有非 API、非静态资源请求返回 index.html
            get("/*", (ctx) -> {
                // Catch-all for GET: unmatched paths under /api/ or /assets/ get a JSON 404, while
                // any other path gets index.html so client-side routing can handle it.
                String path = ctx.getRequestPath();
                // 如果是 API 或静态资源路径但没匹配到，返回 404
                if (path.startsWith("/api/") || path.startsWith("/assets/")) {
                    ctx.setResponseCode(StatusCode.NOT_FOUND);
                    return Map.of("error", "Not found");
                }
                // 其他路径返回 index.html (SPA)
                return serveIndexHtml(ctx);
            });
            
            // 根路径返回 index.html
            get("/", (ctx) -> serveIndexHtml(ctx));
            
            // 异常处理
            error(IllegalArgumentException.class, (ctx, cause, statusCode) -> {
                // Catches IllegalArgumentException thrown by any handler, such as the date-parse
                // failures in buildQueryRequest, and answers 400 with the exception's message.
                ctx.setResponseCode(StatusCode.BAD_REQUEST);
                ctx.render(Map.of("error", cause.getMessage()));
            });
        }};
    }

    /**
     * 提供 index.html 内容。
     */
    private Object serveIndexHtml(Context ctx) {
        // The page is read from the classpath on every request; nothing is cached.
        var is = getClass().getResourceAsStream("/web/index.html");
        if (is == null) {
            ctx.setResponseCode(StatusCode.NOT_FOUND);
            return "Dashboard not found";
        }
        // Try-with-resources closes the stream on both paths; a read failure becomes a 500.
        try (is) {
            ctx.setResponseType(MediaType.html);
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            ctx.setResponseCode(StatusCode.SERVER_ERROR);
            return "Failed to load dashboard";
        }
    }

    /**
     * 处理登录请求。
     */
    private Object handleLogin(Context ctx) {
        // 检查限流
        String clientId = ctx.getRemoteAddress();
        // The rate limit is checked before the body is parsed, so malformed or wrong requests
        // still pass through the limiter.
        if (!rateLimiter.isAllowed(clientId)) {
            ctx.setResponseCode(StatusCode.TOO_MANY_REQUESTS);
            return Map.of("error", "Rate limit exceeded. Try again later.");
        }

        // 解析请求体
        Map<String, String> body;
        try {
            // Malformed JSON or a body that cannot be read as a map becomes a 400.
            body = ctx.body(Map.class);
        } catch (Exception e) {
            ctx.setResponseCode(StatusCode.BAD_REQUEST);
            return Map.of("error", "Invalid request body");
        }

        String username = body.get("username");
        String password = body.get("password");

        // Only absence is rejected here; empty strings pass on to the credential comparison.
        if (username == null || password == null) {
            ctx.setResponseCode(StatusCode.BAD_REQUEST);
            return Map.of("error", "Username and password required");
        }

        // 验证凭据
        if (!adminUsername.equals(username) || !adminPassword.equals(password)) {
            // Both mismatches return the same message, so the response does not say which field
            // was wrong.
            ctx.setResponseCode(StatusCode.UNAUTHORIZED);
            return Map.of("error", "Invalid credentials");
        }

        // 生成 token
        String token = authHandler.generateToken(username, TOKEN_EXPIRATION_SECONDS);
        // expiresAt comes from a separate Instant.now call, so it may differ slightly from the
        // expiry inside the token; 86400 seconds is 24 hours.
        Instant expiresAt = Instant.now().plusSeconds(TOKEN_EXPIRATION_SECONDS);

        return Map.of(
            "token", token,
            "expiresAt", expiresAt.toString()
        );
    }

    /**
     * 处理获取日志列表请求。
     */
    private Object handleGetLogs(Context ctx) {
        // 构建查询请求
        LogQueryRequest request = buildQueryRequest(ctx);

        // 执行查询
        try {
            // A timeout, an execution failure or an interruption while waiting are all caught as
            // Exception and reported as 500 with the exception's message.
            return service.queryLogs(request).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            ctx.setResponseCode(StatusCode.SERVER_ERROR);
            return Map.of("error", "Failed to query logs: " + e.getMessage());
        }
    }

    /**
     * 处理按玩家查询日志请求。
     */
    private Object handleGetLogsByPlayer(Context ctx) {
        String playerName = ctx.path("name").value();
        int limit = getIntParam(ctx, "limit", 50);
        int offset = getIntParam(ctx, "offset", 0);

        LogQueryRequest request = LogQueryRequest.builder()
                .playerName(playerName)
                .limit(limit)
                .offset(offset)
                .build();

        try {
            return service.queryLogs(request).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            ctx.setResponseCode(StatusCode.SERVER_ERROR);
            return Map.of("error", "Failed to query logs: " + e.getMessage());
        }
    }

    /**
     * 处理按类型查询日志请求。
     */
    private Object handleGetLogsByType(Context ctx) {
        String typeStr = ctx.path("type").value();
        
        // 验证日志类型
        try {
            // valueOf is called only to validate; it needs the exact, case-sensitive constant
            // name, and the original string is what goes into the request.
            LogType.valueOf(typeStr);
        } catch (IllegalArgumentException e) {
            ctx.setResponseCode(StatusCode.BAD_REQUEST);
            return Map.of("error", "Invalid log type: " + typeStr);
        }

        int limit = getIntParam(ctx, "limit", 50);
        int offset = getIntParam(ctx, "offset", 0);

        LogQueryRequest request = LogQueryRequest.builder()
                .type(typeStr)
                .limit(limit)
                .offset(offset)
                .build();

        try {
            return service.queryLogs(request).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            ctx.setResponseCode(StatusCode.SERVER_ERROR);
            return Map.of("error", "Failed to query logs: " + e.getMessage());
        }
    }

    /**
     * 处理搜索日志请求。
     */
    private Object handleSearchLogs(Context ctx) {
        // Unlike buildQueryRequest, where q is optional, this endpoint requires a non-empty search
        // term.
        String searchTerm = ctx.query("q").valueOrNull();
        if (searchTerm == null || searchTerm.isEmpty()) {
            ctx.setResponseCode(StatusCode.BAD_REQUEST);
            return Map.of("error", "Search term (q) is required");
        }

        int limit = getIntParam(ctx, "limit", 50);
        int offset = getIntParam(ctx, "offset", 0);

        LogQueryRequest request = LogQueryRequest.builder()
                .searchTerm(searchTerm)
                .limit(limit)
                .offset(offset)
                .build();

        try {
            return service.queryLogs(request).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            ctx.setResponseCode(StatusCode.SERVER_ERROR);
            return Map.of("error", "Failed to search logs: " + e.getMessage());
        }
    }

    /**
     * 处理获取统计数据请求。
     */
    private Object handleGetStats(Context ctx) {
        try {
            return service.getStats().get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            ctx.setResponseCode(StatusCode.SERVER_ERROR);
            return Map.of("error", "Failed to get stats: " + e.getMessage());
        }
    }

    /**
     * 从请求上下文构建查询请求。
     */
    private LogQueryRequest buildQueryRequest(Context ctx) {
        // Each optional filter is set only when its query parameter is present and non-empty, so
        // an empty value such as "player=" is treated as absent.
        LogQueryRequest.Builder builder = LogQueryRequest.builder();

        // 解析查询参数
        String playerName = ctx.query("player").valueOrNull();
        if (playerName != null && !playerName.isEmpty()) {
            builder.playerName(playerName);
        }

        String playerUuid = ctx.query("uuid").valueOrNull();
        if (playerUuid != null && !playerUuid.isEmpty()) {
            builder.playerUuid(playerUuid);
        }

        String type = ctx.query("type").valueOrNull();
        if (type != null && !type.isEmpty()) {
            builder.type(type);
        }

        String searchTerm = ctx.query("q").valueOrNull();
        if (searchTerm != null && !searchTerm.isEmpty()) {
            builder.searchTerm(searchTerm);
        }

        String startDate = ctx.query("start").valueOrNull();
        if (startDate != null && !startDate.isEmpty()) {
            // Expects an ISO-8601 instant in UTC, the form Instant.toString produces. A bad value
            // throws here, before the try block in handleGetLogs, and the error handler answers 400.
            try {
                builder.startDate(Instant.parse(startDate));
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException("Invalid start date");
            }
        }

        String endDate = ctx.query("end").valueOrNull();
        if (endDate != null && !endDate.isEmpty()) {
            try {
                builder.endDate(Instant.parse(endDate));
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException("Invalid end date");
            }
        }

        // Limit and offset are not range-checked here; a value such as -5 is handed to the builder
        // as it is.
        builder.limit(getIntParam(ctx, "limit", 50));
        builder.offset(getIntParam(ctx, "offset", 0));

        return builder.build();
    }

    /**
     * 获取整数参数，带默认值。
     */
    private int getIntParam(Context ctx, String name, int defaultValue) {
        // Absent, empty or unparsable values fall back to the default: "abc" gives the default,
        // "20" gives 20, and "99999999999" overflows int, throws NumberFormatException and also
        // gives the default.
        String value = ctx.query(name).valueOrNull();
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
