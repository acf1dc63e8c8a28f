/*
 * Maps a connection stage and the exception that ended it to a short user-facing message. describe
 * checks the cause chain for certificate errors first, then passes through
 * IllegalArgumentException messages, then picks per exception type and, for timeouts, per stage,
 * falling back to the stage label from label.
 */
package cn.ralnolor.xiaozhi;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

final class WifiFailure {
    enum Stage { ADDRESS, CONNECT, TLS, PAIR_REQUEST, PAIR_REPLY, CONFIRM, SAVE, AUTH, HELLO, CONNECTED }

    static String label(Stage stage) {
        switch (stage) {
            case ADDRESS: return "校验电脑地址";
            case CONNECT: return "连接电脑";
            case TLS: return "加密握手";
            case PAIR_REQUEST: return "发送配对请求";
            case PAIR_REPLY: return "接收配对信息";
            case CONFIRM: return "等待电脑确认";
            case SAVE: return "保存配对";
            case AUTH: return "验证已保存配对";
            case HELLO: return "确认遥控能力";
            // Covers CONNECTED.
            default: return "已连接";
        }
    }

    static String describe(Stage stage, Throwable error) {
        // Walks the whole cause chain, so a certificate error wrapped in another exception still
        // yields the identity-mismatch message; SSLPeerUnverifiedException is caught here before
        // the general SSLException case below.
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof CertificateException || current instanceof SSLPeerUnverifiedException)
                return "电脑证书与配对身份不一致，已停止连接；原配对信息保留。";
        }
        if (error instanceof IllegalArgumentException) {
            String message = error.getMessage();
            if (message != null && !message.isEmpty())
                return message.length() > 200 ? message.substring(0, 200) : message;
        }
        if (error instanceof SocketTimeoutException) {
            if (stage == Stage.CONNECT) return "连接电脑超时，请确认电脑语麦和 Wi-Fi 接收已开启。";
            if (stage == Stage.TLS) return "电脑加密握手超时，请查看电脑版连接状态后重试。";
            if (stage == Stage.CONFIRM) return "等待电脑确认超时，请重新连接后在电脑核对数字。";
            return label(stage) + "超时，请重试。";
        }
        if (error instanceof NoRouteToHostException) return "无法到达电脑地址，请确认两台设备处于同一局域网。";
        if (error instanceof ConnectException) return "电脑暂未接受连接，请确认语麦已打开并开启 Wi-Fi 接收。";
        if (error instanceof SSLException) return "加密握手失败，请检查电脑版语麦状态；未跳过证书校验。";
        return label(stage) + "未完成，连接已断开；请查看连接详情后重试。";
    }
}
