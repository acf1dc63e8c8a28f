package cn.ralnolor.xiaozhi;

import java.net.URI;

/** Decides which pages the in-app update browser may open. */
final class UpdatePagePolicy {
    /**
     * True only for https release pages of the update repository on github.com; package downloads
     * (/releases/download/) and everything else give false. Never throws.
     */
    static boolean page(String url) {
        try {
            URI uri = new URI(url).normalize();
            String path = uri.getRawPath(), base = "/" + GithubUpdateFeed.REPOSITORY + "/releases";
            return "https".equalsIgnoreCase(uri.getScheme()) && "github.com".equalsIgnoreCase(uri.getHost())
                    && uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443) && path != null
                    && (path.equals(base) || path.startsWith(base + "/") && !path.startsWith(base + "/download/"));
        } catch (Exception error) {
            return false;
        }
    }
}
