package com.evdenor.light.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evdenor.light.Host;
import com.evdenor.light.LightApplication;
import com.evdenor.light.R;
import com.evdenor.light.SignedIn;
import com.evdenor.light.activity.set.BraceletSettingActivity;
import com.evdenor.light.activity.set.CheckUpdataActivity;
import com.evdenor.light.activity.set.NewCheckUpdateActivity;
import com.evdenor.light.provider.LightProvider;
import com.evdenor.light.model.UserModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ralviza.AppUpdater;
import ralviza.CodeDialog;
import ralviza.ConfirmDialog;
import ralviza.CursorReader;
import ralviza.DatabaseManager;
import ralviza.DeviceConnectStateReceiver;
import ralviza.DeviceInfo2;
import ralviza.UserLoginTask;
import standin.Bracelet;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LightBlueServiceTest {

    private CloudServer cloud;
    private Application app;
    private Bracelet bracelet;

    @Before
    public void startHost() throws Exception {
        cloud = Host.start();
        app = RuntimeEnvironment.getApplication();
        // A phone with no bracelet bound yet: the app caches the bound address in a static field,
        // which outlives an earlier test in this JVM.
        LightApplication.resetDevice();
        bracelet = Bracelet.start(app);
    }

    /**
     * A user with an account logs in through the app's login task, profile complete, and binds the
     * bracelet from its settings screen after the phone has been on for a while.
     */
    private Activity signInAndBind(String phone) throws Exception {
        // Binding needs a signed-in wearer, so the account comes first.
        SignedIn.wearer(cloud, phone);
        Activity settings = SignedIn.bindFromSettings();
        TextView status = settings.findViewById(R.id.profile_binding_status);
        assertEquals(app.getString(R.string.profile_bracelet_bounded), status.getText().toString());
        return settings;
    }

    /**
     * Counts every row of a table through the app's own database, and try-with-resources closes
     * the cursor. The name is pasted into the SQL, so only the fixed table names used here are
     * passed.
     */
    private int rows(String table) {
        try (Cursor c = DatabaseManager.getInstance(app).openDatabase().rawQuery("select * from " + table, null)) {
            return c.getCount();
        }
    }

    @Test
    public void braceletIsBoundAndUnboundFromItsSettingsWhileTheLinkIsReported() throws Exception {
        final List<Integer> states = new ArrayList<>();
        // Registered before binding so it sees every link report the bind produces. It stays
        // registered for the rest of the test.
        new DeviceConnectStateReceiver() {
            @Override
            public void onConnectStateChanged(int status, int state) {
                // Packs both values into one int, e.g. status 1 with state 3 gives 103. The
                // expected tail 2, 3, 4 is what three reports with status 0 give.
                states.add(status * 100 + state);
            }
        }.register();
        Activity settings = signInAndBind("13800000411");
        assertTrue(bracelet.isBound());
        // Only the last three reports are checked, since the list can hold earlier ones from the
        // bind.
        assertEquals(Arrays.asList(2, 3, 4), states.subList(states.size() - 3, states.size()));
        assertEquals(Bracelet.ADDRESS, LightApplication.getDeviceSn());

        // Tapping the binding panel of a bound bracelet opens a confirm dialog, and its confirm
        // button starts the unbind.
        settings.findViewById(R.id.profile_binding_pannel).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dlg_confirm).performClick();
        // The wait's result is not asserted here, so the asserts below show which part of the
        // unbind failed.
        Host.await(() -> !bracelet.isBound());
        assertFalse(bracelet.isBound());
        assertFalse(LightApplication.isDeviceBound());
        assertEquals(app.getString(R.string.profile_bracelet_unbounded),
                ((TextView) settings.findViewById(R.id.profile_binding_status)).getText().toString());
    }

    @Test
    public void boundBraceletHandsOverItsRecordsAndStaysLinked() throws Exception {
        signInAndBind("13800000412");
        // Sleep and fatigue rows are waited on first. Once both are in, every table in the list
        // below is expected to hold rows too.
        Host.await(() -> rows("sleep_table") > 0 && rows("fatigue_table") > 0);
        for (String table : new String[]{"bphrrr_table", "sport_table", "sport_hour", "sleep_table", "mood_table", "fatigue_table"}) {
            assertTrue(table, rows(table) > 0);
        }
        // Moves the main looper's clock three minutes on, which runs the delayed tasks due in that
        // span, to show the link survives idle time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        // The condition never holds, so this call only lets background work run for the whole wait
        // before the link is checked.
        Host.await(() -> false);
        assertTrue(LightApplication.isDeviceConnected());

        // A continuous heart rate session, started and stopped as its screen does.
        assertTrue(LightApplication.getInstance().sendCommands(11, 1, 1));
        // Makes up to three waits for two heart-rate rows, and stops as soon as two are stored.
        for (int i = 0; i < 3 && rows("chr") < 2; i++) {
            Host.await(() -> rows("chr") >= 2);
        }
        assertTrue(LightApplication.getInstance().sendCommands(11, 0));
        // The session's parent id going back to 0 marks the stop as handled.
        assertTrue(Host.await(() -> LightProvider.getFcspLong("key_chr_parentid") == 0));
        assertTrue(rows("chr") >= 2);
        assertEquals(1, CursorReader.getInstance().queryListByType(19, true, 5).size());
    }

    /**
     * A firmware package as the vendor builds it: the application image as Intel HEX (at 0x1C000,
     * above the boot area) and its init packet ending in the image's CRC16; the simulated
     * bracelet's image starts with its version text.
     */
    private static byte[] firmware(String version) throws Exception {
        // The image is 600 bytes. The first 18 carry the version text padded with spaces, and the
        // rest are i * 7 cut to a byte, so the simulated bracelet can read its new version from
        // the image's start.
        byte[] image = new byte[600];
        for (int i = 0; i < image.length; i++) {
            image[i] = i < 18 ? (byte) (i < version.length() ? version.charAt(i) : ' ') : (byte) (i * 7);
        }
        // An extended linear address record that sets the upper 16 address bits to 0x0001, so the
        // data records' 0xC000-based offsets land at 0x1C000.
        StringBuilder hex = new StringBuilder(":020000040001F9\n");
        for (int at = 0; at < image.length; at += 16) {
            // Records hold 16 bytes each, then a short last one: 600 = 37 * 16 + 8, so the record
            // at offset 592 holds 8 bytes.
            int n = Math.min(16, image.length - at);
            // The Intel HEX checksum sums the byte count, both address bytes and the data, and
            // type 00 adds nothing. The address high byte is 0xC0 + (at >> 8), e.g. 0xC2 at offset
            // 592, and the low byte is at & 0xFF.
            int sum = n + (0xC0 + (at >> 8)) + (at & 0xFF);
            hex.append(String.format(":%02X%04X00", n, 0xC000 + at));
            for (int k = 0; k < n; k++) {
                hex.append(String.format("%02X", image[at + k] & 0xFF));
                sum += image[at + k] & 0xFF;
            }
            // Two's complement of the sum's low byte, so all bytes of a record add up to 0 mod
            // 256.
            hex.append(String.format("%02X\n", -sum & 0xFF));
        }
        // End-of-file record.
        hex.append(":00000001FF\n");
        // Byte-wise CRC-16 with polynomial 0x1021 and start value 0xFFFF, run over the raw image
        // rather than the HEX text.
        int crc = 0xFFFF;
        for (byte b : image) {
            crc = (crc >>> 8 | crc << 8) & 0xFFFF;
            crc ^= b & 0xFF;
            crc ^= (crc & 0xFF) >> 4;
            crc ^= (crc << 12) & 0xFFFF;
            crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
        }
        // The CRC fills the last two bytes, low byte first.
        byte[] init = {-1, -1, -1, -1, -1, -1, -1, -1, 1, 0, (byte) 0xFE, (byte) 0xFF, (byte) crc, (byte) (crc >> 8)};
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // These are the entry names the firmware reader accepts. try-with-resources finishes the
        // archive before its bytes are taken.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("application.hex"));
            out.write(hex.toString().getBytes(StandardCharsets.US_ASCII));
            out.putNextEntry(new ZipEntry("application.dat"));
            out.write(init);
        }
        return zip.toByteArray();
    }

    @Test
    public void firmwareFromTheStoreIsBurntOverTheLink() throws Exception {
        signInAndBind("13800000413");
        String next = "HB-FW-01021025";
        // From here the cloud advertises a newer version served with this package.
        cloud.setFirmwareVersion(next, firmware(next));
        Activity check = Robolectric.buildActivity(NewCheckUpdateActivity.class).setup().get();
        View upgrade = check.findViewById(R.id.upgrade_bracelet_btn);
        // The upgrade button appears only after the screen learns that a newer version exists, and
        // the wait covers that fetch.
        assertTrue(Host.await(() -> upgrade.getVisibility() == View.VISIBLE));
        upgrade.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_confirm).performClick();
        // Robolectric records started services without running them. The queue is read in order,
        // skipping other starts until the UpdateService one.
        Intent download = shadowOf(app).getNextStartedService();
        while (!UpdateService.class.getName().equals(download.getComponent().getClassName())) {
            download = shadowOf(app).getNextStartedService();
        }
        assertEquals("updateservice.update.device", download.getAction());

        // The system download manager's part, which Robolectric does not run: the store's file
        // lands in the app's downloads and UpdateService, its CRC checked, hands it over.
        String name = "light_" + bracelet.getVersion() + "_" + next + ".bin";
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
        try (InputStream in = new URL(cloud.storeUrl() + name).openStream()) {
            Files.copy(in, file.toPath());
        }
        // The stored file URI is set as the download would leave it, before the screen is rebuilt
        // with the file in its extra.
        LightProvider.putFcspString("key_update_device_file_uri", Uri.fromFile(file).toString());
        check = Robolectric.buildActivity(NewCheckUpdateActivity.class, new Intent(app, NewCheckUpdateActivity.class)
                .putExtra("extra.update.device.file", Uri.fromFile(file).toString())).setup().get();
        // off its charger the screen asks to put it on; on it, at 86%, it asks to burn
        assertEquals("Please put the bracelet on its charger first", ShadowToast.getTextOfLatestToast());
        // Charging makes the bracelet report the state the screen waits for. The await confirms
        // the BLE state is 2 before the button is tapped.
        bracelet.setCharging(true);
        assertTrue(Host.await(() -> LightApplication.getInstance().getBleState() == 2));
        check.findViewById(R.id.upgrade_bracelet_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_confirm).performClick();
        // Makes up to twelve waits, since the burn runs in many steps. A ConfirmDialog becoming
        // the latest dialog ends the loop.
        for (int i = 0; i < 12 && !(ShadowDialog.getLatestDialog() instanceof ConfirmDialog); i++) {
            Host.await(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        }
        TextView result = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_title);
        assertEquals(app.getString(R.string.msg_pg_done_success), result.getText().toString());
        // The simulated bracelet now reports the burnt version, and the screen shows it once it
        // re-reads the version.
        assertEquals(next, bracelet.getVersion());
        TextView shown = check.findViewById(R.id.upgrade_bracelet_ver);
        assertTrue(Host.await(() -> next.equals(shown.getText().toString())));
    }

    /** The older check screen: with the firmware downloaded and the bracelet on its charger, its update button asks to burn. */
    @Test
    public void olderCheckScreenAsksToBurnADownloadedFirmware() throws Exception {
        signInAndBind("13800000414");
        String next = "HB-FW-01021025";
        cloud.setFirmwareVersion(next, firmware(next));
        // Here the package is written straight into the downloads folder, skipping the store.
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "light_" + bracelet.getVersion() + "_" + next + ".bin");
        Files.write(file.toPath(), firmware(next));
        LightProvider.putFcspString("key_update_device_file_uri", Uri.fromFile(file).toString());
        bracelet.setCharging(true);
        assertTrue(Host.await(() -> LightApplication.getInstance().getBleState() == 2));
        CheckUpdataActivity.clearDeviceInfo();
        Activity check = Robolectric.buildActivity(CheckUpdataActivity.class).setup().get();
        TextView version = check.findViewById(R.id.device_version);
        // The update button is tapped only once the bracelet's version is shown and the downloaded
        // file is found.
        assertTrue(Host.await(() -> bracelet.getVersion().equals(version.getText().toString())
                && AppUpdater.getDeviceUpdateFile() != null));
        check.findViewById(R.id.device_update_button).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof CodeDialog && ask.isShowing());
        ArrayList<View> tip = new ArrayList<>();
        // Finds the tip text among the dialog's views to show that the question asked is the burn
        // prompt. Exactly one view holds it.
        ask.getWindow().getDecorView().findViewsWithText(tip, app.getString(R.string.device_update_tip), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, tip.size());
    }
}
