/*
 * Turns an update error into a user message by walking its cause chain. Clock-related certificate
 * errors are searched through the whole chain first, so they win over any SSL wrapper. After that,
 * the first SSL or certificate, unknown-host or timeout cause decides the message. Otherwise an
 * IllegalArgumentException supplies its own message, which the update screen uses for its own
 * errors, and anything else gets a generic message with the class name.
 */
package cn.ralnolor.xiaozhi;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

import javax.net.ssl.SSLException;

/** Maps update failures to user-facing messages. */
final class UpdateFailure {
    static String describe(Throwable error) {
        for (Throwable item = error; item != null; item = item.getCause()) {
            if (item instanceof CertificateExpiredException
                    || item instanceof CertificateNotYetValidException) {
                return "更新证书时间校验未通过，请检查手机的日期和时间，再重试。";
            }
        }
        for (Throwable item = error; item != null; item = item.getCause()) {
            if (item instanceof SSLException || item instanceof CertificateException) {
                return "更新服务器的证书或加密连接未通过校验（" + item.getClass().getSimpleName()
                        + "）。未下载或安装，请保留此提示用于检查。";
            }
            if (item instanceof UnknownHostException) {
                return "无法解析更新服务器地址，请检查手机联网或DNS后重试。";
            }
            if (item instanceof SocketTimeoutException || item instanceof InterruptedIOException) {
                return "更新连接超时，可以重试；本次没有安装任何版本。";
            }
        }
        if (error instanceof IllegalArgumentException) return error.getMessage();
        return "更新未完成（" + error.getClass().getSimpleName() + "），请重试或使用备用安装包。";
    }
}
