/*
 * Reports which remote input, or else the local microphone lease, is holding audio, checking
 * Wi-Fi, Bluetooth and generic remote services in that order.
 */
package cn.ralnolor.xiaozhi;

final class RemoteMicrophoneHandoff {
  static boolean stopRemoteInput() {
    // Bitwise | makes all three stop calls run even when an earlier one already returned true.
    return WifiRemoteService.stopMicrophoneForReport()
        | BleRemoteService.stopMicrophoneForReport()
        | RemoteService.stopMicrophoneForReport();
  }

  static String pendingSource() {
    if (WifiRemoteService.remoteInputPending()) {
      return "Wi-Fi远程收音";
    }
    if (BleRemoteService.remoteInputPending()) {
      return "蓝牙远程收音";
    }
    return RemoteService.remoteInputPending() ? "远程收音" : "";
  }

  static String blockingSource() {
    String source = pendingSource();
    if (!source.isEmpty()) {
      return source;
    }
    return MicrophoneLease.held() ? "麦克风设备" : "";
  }
}
