package cn.ralnolor.xiaozhi;

/**
 * 蓝牙遥控的麦克风状态。应用里没有蓝牙传输，这里只保留其他界面读取的状态：始终空闲。
 */
final class BleRemoteService {
    static volatile boolean microphoneBusy;

    static boolean remoteInputPending() { return false; }

    static boolean stopMicrophoneForReport() { return false; }
}
