/*
 * Exercises KaoiUtils under Robolectric against a fresh activity and checks each helper through
 * the shadows it touches: the clipboard, permission requests, files under external storage,
 * MediaStore inserts, broadcasts, started activities and the log. Each test starts from setUp,
 * which builds a resumed activity and hands it to KaoiUtils.Init before any helper runs. Storage
 * helpers are first called without permission to show that they return null and ask for it. They
 * are then called again after grantStorage to check what they actually save.
 */
package com.rentevex.galaxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KaoiUtilsTest {

    /**
     * Kept so a test can drive the activity through its later lifecycle states, as the screen
     * screenshot test does when it destroys it.
     */
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp()
    {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // Init comes before every KaoiUtils call, and the assertions below read this same
        // activity's shadows to see what the helpers did.
        KaoiUtils.Init(activity);
    }

    private void grantStorage()
    {
        // Grants only the write permission, and the later successful calls show that this is
        // enough even though both write and read are requested.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void isEmulatorTellsDeviceFromEachEmulatorSign()
    {
        // Each following step changes a single signal, so every assertion isolates one emulator
        // sign; on a fresh shadow the adapter name is unset, and that alone yields true.
        assertTrue("no Bluetooth name", KaoiUtils.IsEmulator());
        BluetoothAdapter.getDefaultAdapter().setName("Pixel");
        ShadowBuild.setModel("Pixel 8");
        // With a Bluetooth name and a device-like model set, the result stays true because no
        // light sensor is registered yet.
        assertTrue("no light sensor", KaoiUtils.IsEmulator());

        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        // IsEmulator returns false only once the name, model and light sensor all look like a
        // device; this is the baseline the next two checks break one at a time.
        assertFalse("device", KaoiUtils.IsEmulator());

        ShadowBuild.setModel("sdk");
        assertTrue("model sdk", KaoiUtils.IsEmulator());
        // The model is restored so that the all-zero device id below is the only emulator sign
        // left.
        ShadowBuild.setModel("Pixel 8");

        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setDeviceId("000000000000000");
        assertTrue("IMEI of zeros", KaoiUtils.IsEmulator());
    }

    @Test
    public void copyStringPutsTextOnClipboard()
    {
        KaoiUtils.CopyString("galaxy");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("galaxy", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void screenshotOfFileNeedsPermissionAndCopiesIntoGallery() throws IOException
    {
        byte[] bytes = {1, 2, 3, 4, 5};
        File source = new File(activity.getCacheDir(), "source.png");
        Files.write(source.toPath(), bytes);
        // Without storage permission, Screenshot copies nothing, returns null and asks for both
        // write and read external storage.
        assertNull(KaoiUtils.Screenshot(source.getPath()));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        grantStorage();
        String path = KaoiUtils.Screenshot(source.getPath());
        String camera = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";
        // The copy lands in DCIM/Camera under external storage as gala_, then digits, then .png,
        // for example gala_1234.png; the regex fixes that shape but not the digits.
        assertTrue(path, path.startsWith(camera) && path.substring(camera.length()).matches("gala_\\d+\\.png"));
        // Byte-for-byte equality shows the file is copied as is rather than decoded and
        // re-encoded.
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));

        // Saving also registers the copy with MediaStore by its path in DATA and broadcasts a
        // media scanner request for the same file.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals(path, inserts.get(0).getContentValues().getAsString(MediaStore.Images.Media.DATA));
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(path)), scan.getData());

        // A source path that does not exist yields null even with permission granted.
        assertNull(KaoiUtils.Screenshot(new File(activity.getCacheDir(), "missing.png").getPath()));
    }

    @Test
    public void screenshotOfScreenSavesDecorViewAndDropsTemp()
    {
        // This has the same permission gate as the file variant, so it returns null before
        // grantStorage.
        assertNull(KaoiUtils.Screenshot());

        grantStorage();
        String path = KaoiUtils.Screenshot();
        View decor = activity.getWindow().getDecorView();
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The saved bitmap matches the decor view's width and height, so the whole window is
        // captured.
        assertEquals(decor.getWidth(), saved.getWidth());
        assertEquals(decor.getHeight(), saved.getHeight());
        // The temp.png written to the camera folder during capture must not outlast the call.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/temp.png").exists());

        controller.pause().stop().destroy();
        // Once the activity is destroyed there is no resumed activity to capture, and Screenshot
        // returns null instead of throwing.
        assertNull("no resumed activity", KaoiUtils.Screenshot());
    }

    @Test
    public void shareStartsChooserOverImageSend()
    {
        File file = new File(activity.getCacheDir(), "shot.png");
        // Share with a path needs no permission and no existing file; it only wraps the file's Uri
        // in an image send intent behind a chooser.
        KaoiUtils.Share(file.getPath());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));

        grantStorage();
        // Share without a path takes a screenshot first, so it relies on the permission granted
        // above, and the shared Uri then names a real file.
        KaoiUtils.Share();
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shot = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(shot.getPath(), new File(shot.getPath()).isFile());
    }

    @Test
    public void createDirMakesParentAndDelFileRecurses() throws IOException
    {
        File root = new File(activity.getCacheDir(), "root");
        File file = new File(root, "a/b/c.txt");
        // With false, the missing parents a/b are made and true is returned, but c.txt itself is
        // not created.
        assertTrue(KaoiUtils.createDir(file, false));
        assertTrue(file.getParentFile().isDirectory());
        assertTrue(file.createNewFile());
        // The String overload returns false when the file already exists and the flag is false.
        assertFalse(KaoiUtils.createDir(file.getPath(), false));
        // With true, the existing file is deleted and the call returns true.
        assertTrue(KaoiUtils.createDir(file, true));
        assertFalse(file.exists());

        File top = new File(root, "top.txt");
        assertTrue(top.createNewFile());
        assertTrue(file.createNewFile());
        // delFile removes files at every depth under root, both top.txt and a/b/c.txt.
        KaoiUtils.delFile(root);
        assertFalse(top.exists());
        assertFalse(file.exists());
    }

    @Test
    public void printJoinsWithCommasUnderUnityLog()
    {
        KaoiUtils.Print("a", "b", "c");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityLog");
        // Only the newest UnityLog entry is checked, so any other logging under that tag does not
        // affect the result.
        assertEquals("a,b,c", logs.get(logs.size() - 1).msg);
    }
}
