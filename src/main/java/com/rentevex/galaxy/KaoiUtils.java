/*
 * Static helpers for a Unity-hosted Android activity that log through one tag, guess whether the
 * app runs on an emulator, copy text to the clipboard, and capture, save and share screenshots.
 * Init must run first because most methods read the stored activity for system services,
 * permissions and intents. A screenshot takes two steps: the decor view is drawn to a temporary
 * PNG, then that file is copied to a time-stamped PNG under DCIM/Camera, registered with the media
 * store and announced to the media scanner. Share sends that saved file to a system chooser.
 */
package com.rentevex.galaxy;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class KaoiUtils {

    /**
     * Set only by Init; until then every method that reads it throws a NullPointerException, which
     * IsEmulator catches and turns into false.
     */
    private static Activity m_activity;
    public static void Init(Activity activity)
    {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        m_activity = activity;
    }
    /**
     * Lines are joined with no separator and the result is lowercased so IsEmulator can match
     * vendor names in any case; an IOException yields an empty string.
     */
    public static String readCpuInfo() {
        String result = "";
        try {
            String[] args = { "/system/bin/cat", "/proc/cpuinfo" };
            ProcessBuilder cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            StringBuffer sb = new StringBuffer();
            String readLine = "";
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(process.getInputStream(),"utf-8"));
            while ((readLine = responseReader.readLine()) != null) {
                sb.append(readLine);
            }
            responseReader.close();
            result = sb.toString().toLowerCase();
        } catch (IOException ex) {
            Print("readCpuInfo error:"+ex.getMessage());
        }
        return result;
    }

    /**
     * Checks run in a fixed order and the first hit returns true: no Bluetooth adapter or an empty
     * adapter name, the fixed device id compared below, no light sensor, an Intel or AMD CPU
     * string, then an SDK model name. Any exception makes the result false.
     */
    public static boolean IsEmulator()
    {
        try{
            boolean ret=false;

            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            if(ba==null||TextUtils.isEmpty(ba.getName())) {
                ret = true;
            }
            else
            {
                TelephonyManager tm = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
                String imei=null;
                try {
                    // Without phone-state permission this throws SecurityException; it is caught
                    // so imei stays null and the sensor checks still run.
                    imei = tm.getDeviceId();
                }catch (SecurityException ex)
                {
                    ex.printStackTrace();
                }
                if (imei != null && imei.equals("000000000000000")) {
                    ret= true;
                }
                else
                {
                    SensorManager sm = (SensorManager) m_activity.getSystemService(m_activity.SENSOR_SERVICE);
                    // A null light sensor counts as an emulator sign.
                    Sensor lightSensor = sm.getDefaultSensor(Sensor.TYPE_LIGHT);
                    //没有光传感器
                    if (lightSensor==null) {
                        ret= true;
                    }
                    else
                    {
                        String cpu = readCpuInfo();
                        // Matching works because readCpuInfo lowercases its text, so a line such
                        // as "Vendor: GenuineIntel" contains "intel".
                        if (cpu.contains("intel")||cpu.contains("amd")) {
                            ret= true;
                        }
                        else {
                            if ((Build.MODEL.equals("sdk")) || (Build.MODEL.equals("google_sdk"))) {
                                ret= true;
                            }
                        }
                    }
                }
            }
            return ret;
        }
        catch(Exception e)
        {
            Print("IsEmulator error:" + e.getMessage());
        }
        return false;
    }
    /**
     * Replaces the primary clip with an unlabeled plain-text clip holding msg.
     */
    public static void CopyString(String msg)
    {
        ClipboardManager clipboard = (ClipboardManager) m_activity.getSystemService(m_activity.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(null, msg);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Copies an existing file to DCIM/Camera and returns the new path, or null when the source is
     * missing, write permission is absent, or any copy or media-store step throws.
     */
    public static String Screenshot(String sourcePath)
    {
        File fileSource = new File(sourcePath);
        String path=null;
        if(!fileSource.exists())
        {
            Print("资源路径不存在该资源!!! path:"+sourcePath);
        }
        else {
            Print("资源路径:" + sourcePath);
            // Environment.getExternalStorageDirectory is a File, so the concatenation uses its
            // path; a call at time 1700000000000 gives .../DCIM/Camera/gala_1700000000000.png.
            String pathHead = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;
            String name = "gala_" + System.currentTimeMillis();
            path = pathHead + name + ".png";
            Print("目标路径:" + path);
            File file=null;
            try {
                int writeStoragePermission = ActivityCompat.checkSelfPermission(m_activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Without the write permission, the request dialog is opened with request code 1
                // and the call returns null at once, so the caller must retry after the user
                // grants it.
                if (writeStoragePermission == PackageManager.PERMISSION_GRANTED) {
                    // With override false, createDir only makes the parent folders when the target
                    // file does not exist yet.
                    createDir(path, false);
                    file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                    FileInputStream input = new FileInputStream(fileSource);
                    FileOutputStream output = new FileOutputStream(file);
                    // Copies in 5 KB chunks until read returns -1; a 12 KB file takes three writes
                    // of 5, 5 and 2 KB.
                    byte[] bs = new byte[1024 * 5];
                    while (true) {
                        int len = input.read(bs);
                        if (len == -1) {
                            break;
                        }
                        output.write(bs, 0, len);
                    }
                    output.flush();
                    output.close();
                    input.close();
                    Print("存储完毕");
                }
                else
                {
                    ActivityCompat.requestPermissions(m_activity,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},1);
                    Print("缺少权限");
                    return null;
                }
            }
            catch(Exception ex)
            {
                Print(ex.getMessage());
                return null;
            }
            try{
                // Inserts a media-store row that points at the saved file's absolute path, so
                // galleries can list it without waiting for the scan.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                m_activity.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Intent intent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(file);
                intent.setData(uri);
                m_activity.sendBroadcast(intent);
                Print("相册更新");
            }
            catch(Exception ex)
            {
                Print(ex.getMessage());
                return null;
            }
            Print("返回路径:"+path);
        }
        return path;
    }
    /**
     * Reads the private mActivities map of the current ActivityThread by reflection and returns
     * the first record, in map iteration order, whose paused flag is false. Reflection lookup
     * failures are printed and give null; so does a map with no unpaused record.
     */
    public static Activity getActivity() {
        Class activityThreadClass = null;
        try {
            activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }
    public static String Screenshot()
    {
        // With no activity found, the overload below returns null.
        return Screenshot(getActivity());
    }
    /**
     * Draws the decor view into a temporary PNG, passes it to Screenshot(String) for the
     * time-stamped copy and gallery update, then deletes the temporary file; the returned path is
     * that copy's.
     */
    public static String Screenshot(Activity at)
    {
        Print("Screenshot By Activity is null ? " + (at == null) + (at != null ? (at.getClass().getName()) : ""));
        if (at == null) {
            return null;
        }
        String path = "";
        View dView = at.getWindow().getDecorView();
        // The drawing cache must be enabled and built before getDrawingCache returns a bitmap of
        // the window; createBitmap copies it.
        dView.setDrawingCacheEnabled(true);
        dView.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(dView.getDrawingCache());
        File fileScreen=null;
        if (bitmap != null) {
            try {
                int writeStoragePermission = ActivityCompat.checkSelfPermission(m_activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (writeStoragePermission == PackageManager.PERMISSION_GRANTED) {
                    // One fixed temporary name is used for every capture, so an earlier temp.png
                    // is deleted before writing.
                    path = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator + "temp.png";
                    createDir(path, false);
                    fileScreen = new File(path);
                    if (fileScreen.exists()) {
                        fileScreen.delete();
                    }
                    FileOutputStream os = new FileOutputStream(fileScreen);
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                    os.flush();
                    os.close();
                    Print("存储完成");
                } else {
                    ActivityCompat.requestPermissions(m_activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                    return null;
                }
            } catch (Exception e) {
                Print(e.getMessage());
                return null;
            }
        }
        // Screenshot(String) supplies the permission, copy and media-store steps for the captured
        // file.
        path= KaoiUtils.Screenshot(path);
        delFile(fileScreen);
        return path;
    }

    public static Boolean createDir(String path, Boolean isOverride) {
        File file=new File(path);
        return createDir(file,isOverride);
    }
    /**
     * Returns true only when it tried to create folders, which needs the target to be missing, or
     * to exist and still be present after a delete when override is set. For a path that does not
     * exist yet isDirectory is false, so only the parent folders are made; that is how Screenshot
     * prepares DCIM/Camera for a file path.
     */
    public static Boolean createDir(File file, Boolean isOverride) {
        Boolean b=false;
        if(!file.exists()||isOverride) {
            if (file.exists() && isOverride) {
                delFile(file);
            }
            if (file.exists()) {
            } else {
                if (file.isDirectory()) {
                    file.mkdirs();
                    Print("创建缓存目录:" + file.getAbsolutePath());
                } else {
                    file.getParentFile().mkdirs();
                    Print("创建缓存目录父地址:" + file.getParentFile().getAbsolutePath());
                }
                b=true;
            }
        }
        return b;
    }

    //递归删除文件
    public static void delFile(File file){
        // Recurses into directories and deletes only the non-directory entries it finds, so the
        // directory entries themselves are kept.
        if(file.isDirectory()){
            File[] tmp = file.listFiles();
            for(int i = 0;i < tmp.length;i++){
                delFile(tmp[i]);
            }
        }
        else
        {
            if(file.exists()) {
                file.delete();
                Print("递归删除文件:" + file.getName());
            }
        }
    }
    /**
     * A call with one String binds to the single-argument overload below, since Java prefers it
     * over varargs.
     */
    public static void Print(String... msgs)
    {
        String msg="";
        for (String str : msgs) {
            msg+="," + str;
        }
        // Each part is prefixed with a comma and the first comma is dropped, so ("a", "b") builds
        // ",a,b" and logs "a,b".
        Print(msg.substring(1));
    }
    public static void Print(String msg)
    {
        // Logged at error level under the UnityLog tag.
        Log.e("UnityLog",msg);
    }
    public static void Share(String path)
    {
        Print("分享路径:"+path);
        File file=new File(path);
        Uri imageUri = Uri.fromFile(file);
        Intent shareIntent=new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM,imageUri);
        shareIntent.setType("image/*");
        m_activity.startActivity(Intent.createChooser(shareIntent,"分享图片"));
        Print("分享路径succ:");
    }
    public static void Share()
    {
        // Captures the activity found by reflection; when capture or saving fails nothing is
        // shared.
        String path = Screenshot();
        if (path != null) {
            Share(path);
        }
    }
}
