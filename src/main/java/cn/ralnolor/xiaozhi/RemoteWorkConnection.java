/*
 * Validates a saved connection config and turns it into an HTTPS base URL, an installation id, a
 * phone bearer credential and a follow-up flag. json writes the same fields back in the stored
 * shape. Any invalid field throws from the constructor.
 */
package cn.ralnolor.xiaozhi;

import okhttp3.HttpUrl;

import org.json.JSONObject;

final class RemoteWorkConnection {
    final HttpUrl base;
    final String installationId;
    final String phoneBearer;
    final boolean codexFollowup;

    RemoteWorkConnection(JSONObject config) throws Exception {
        RemoteWorkProtocol.version(config, "protocol_version");
        HttpUrl parsed = HttpUrl.parse(RemoteWorkProtocol.string(config, "base_url", 2048));
        // Only plain HTTPS is accepted, with no user info, query or fragment.
        if (parsed == null || !parsed.scheme().equals("https") || !parsed.username().isEmpty()
                || !parsed.password().isEmpty() || parsed.query() != null || parsed.fragment() != null) {
            throw new IllegalArgumentException("请输入有效的 HTTPS 任务服务地址，不含账号、查询参数或片段");
        }
        String path = parsed.encodedPath();
        // The path may be "/", "/remote-work/v1" or "/remote-work/v1/", and all three become
        // "/remote-work/v1/". The trailing slash makes later relative resolution keep the v1
        // segment; anything else is rejected.
        if (path.equals("/")) parsed = parsed.resolve("/remote-work/v1/");
        else if (path.equals("/remote-work/v1")) parsed = parsed.newBuilder().addPathSegment("").build();
        else if (!path.equals("/remote-work/v1/")) throw new IllegalArgumentException("服务路径必须为 /remote-work/v1");
        base = parsed;
        installationId = RemoteWorkProtocol.uuid(RemoteWorkProtocol.string(config, "installation_id", 36));
        phoneBearer = RemoteWorkProtocol.string(config, "phone_bearer", 4096);
        // Requires 16 to 4096 characters from the letters, digits and ._~+/- set, followed by at
        // most two '=' signs.
        if (!phoneBearer.matches("[A-Za-z0-9._~+/-]{16,4096}={0,2}")) {
            throw new IllegalArgumentException("手机专用连接凭据无效");
        }
        // opt returns null for a missing key, which means false; any other non-Boolean, including
        // JSON null, is rejected.
        Object followup = config.opt("codex_followup_enabled");
        if (followup != null && !(followup instanceof Boolean)) {
            throw new IllegalArgumentException("回传能力开关必须是布尔值");
        }
        codexFollowup = Boolean.TRUE.equals(followup);
    }

    JSONObject json() throws Exception {
        return new JSONObject().put("protocol_version", RemoteWorkProtocol.VERSION)
                .put("base_url", base.toString()).put("installation_id", installationId)
                .put("phone_bearer", phoneBearer).put("codex_followup_enabled", codexFollowup);
    }
}
