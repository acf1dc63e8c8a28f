package cn.ralnolor.xiaozhi;

/** Checks the hash and size that a signed update names before anything is downloaded. */
final class UpdatePolicy {
    /**
     * The hash must be 64 lowercase hex chars; the size must be positive and at most the 150 MB
     * that UpdateWebActivity accepts for a package.
     */
    static void metadata(String sha256, long size) {
        if (sha256 == null || !sha256.matches("[a-f0-9]{64}") || size <= 0 || size > 150L * 1024 * 1024) {
            throw new IllegalArgumentException("更新包信息无效，已停止更新");
        }
    }
}
