/*
 * Supplies a stable device identifier string, computed once per process and persisted to a file on
 * external storage. getDeviceUuid first tries the stored file, whose FileInfo header carries a CRC
 * of the content that is checked on read. Otherwise it derives a name-based UUID from ANDROID_ID,
 * then from the telephony device id, and last from system info plus the current nanosecond time,
 * and saves it with writeFile. The static uuid is checked again inside a class-level lock so that
 * concurrent first calls compute it once.
 */
package com.qq.buy.util.id;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.qq.buy.cache.FileInfo;
import com.qq.buy.util.FileUtil;
import com.qq.buy.util.SysUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import oicq.wlogin_sdk.tools.MD5;

public class UUIDCreator {
  private static final String FILE_PATH = "device";
  private static final String FILE_NAME = "device_id.dat";
  private static final String ANDROID_2_2_MAGIC_NUM = "9774d56d682e549c"; 
	/**
	 * Held for the process lifetime; once set, later calls skip the file and all system lookups.
	 */
	private static UUID uuid = null;
  public static String getDeviceUuid(Context context) {
      // 多线程下，同步uuid防止创建多个uuid
      if (uuid == null) {
          synchronized (UUIDCreator.class) {
              if (uuid == null) {
                  // 首先尝试读取原始数据
                  String id = readFile(FILE_PATH, FILE_NAME);
                  if (id != null) {
                    uuid = UUID.fromString(id);
                  }else{
                    String androidId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    try {
                        // An ANDROID_ID equal to ANDROID_2_2_MAGIC_NUM is treated like a missing
                        // one, and the code moves on to the telephony id.
                        if (androidId != null && !ANDROID_2_2_MAGIC_NUM.equals(androidId)) {
                            // 如果 ANDROID_ID 可用，我们将从中创建一个 UUID
                            uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                        } else {
                            // 否则 IMEI ，如果终端没有 SIM 卡，这个获取到的IMEI可能为NULL
                            String deviceId = ((TelephonyManager) context
                                    .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                            // Without a device id the UUID differs on every generation, but it is
                            // persisted, so later runs reuse it while the file survives and passes
                            // its check.
                            if(deviceId!=null){
                              uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
                            } else {
                            //  由系统信息和当前时间生成 UUID，每次生成的都不同
                              uuid = UUID.nameUUIDFromBytes((SysUtil.getSysInfo()+System.nanoTime()).getBytes());
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                      //ignore
                    }
                    if(uuid!=null){
                      writeFile(FILE_PATH,FILE_NAME,uuid.toString().getBytes());
                    }
                  }
              }
          }
      }
      // If uuid is still null, which here happens only when getBytes("utf8") throws, a one-off MD5
      // of system info and time is returned without being cached, so each such call gives a
      // different value.
      return uuid != null ? uuid.toString() : MD5.toMD5(SysUtil.getSysInfo()+System.nanoTime());
  }

  private static String readFile(String folder, String fileName) {
    String ret = null;
    File dir = SysUtil.genDirInSdcard(folder);
    if (dir != null && dir.isDirectory()) {
      byte[] data = FileUtil.read(dir.getAbsolutePath() + File.separator
          + fileName);
      // Files need at least 49 bytes, a 48-byte header plus at least one content byte; a shorter
      // file, a missing directory or a CRC mismatch returns null and leads to regeneration.
      if (data != null && data.length >= 49) { // 48字节文件头，之后是内容
        byte[] fileInfoData = new byte[48];
        System.arraycopy(data, 0, fileInfoData, 0, 48);
        byte[] content_data = new byte[data.length - 48];
        System.arraycopy(data, 48, content_data, 0, content_data.length);

        FileInfo fileInfo = new FileInfo(fileInfoData);
        // The stored header is compared against a CRC recomputed over the content bytes read back.
        if (fileInfo.check(FileUtil.checkFileCRC(content_data))) {
          ret = new String(content_data);
        }
      }
    }

    return ret;
  }
  
  private static void writeFile(String folder, String fileName,
      byte[] content) {
    File dir = SysUtil.genDirInSdcard(folder);
    if (dir != null && dir.isDirectory()) {
      // The header is built from the content CRC and the current time and written ahead of the
      // content, the layout readFile splits apart.
      FileInfo fileInfo = new FileInfo(FileUtil.checkFileCRC(content),
          System.currentTimeMillis());
      FileUtil.writeAddPre(dir.getAbsolutePath() + File.separator + fileName,
          fileInfo.toString().getBytes(), content);
    }
  }



}
