package com.dorvevex.english_knowledge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.provider.DocumentsContract;
import android.provider.Settings;

import io.flutter.plugin.common.ResultCallback;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import storage.FolderDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDocumentsProvider.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public Intent tree;

    // The answer: success's value, an error's code, or "notImplemented".
    public static final class Answer implements ResultCallback {
        public Object value = "none";

        public void success(Object result) {
            value = result;
        }

        public void error(String code, String message, Object details) {
            value = code;
        }

        public void notImplemented() {
            value = "notImplemented";
        }
    }

    public static ActivityController<MainActivity> start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dorvevex.english_knowledge");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    public static Answer call(MainActivity activity, String channel, String method, Map<String, Object> arguments) {
        Answer answer = new Answer();
        activity.onMethodCall(channel, method, arguments, answer);
        return answer;
    }

    // Answers the open picker with data, or cancels it (data null); gives the picker's intent.
    public static Intent answerPicker(MainActivity activity, Intent data) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        return picker;
    }

    // Registers the storage stand-in and gives the picker's answer: the folder's tree.
    public static Intent storage(File folder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = "storage";
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        return new Intent().setData(DocumentsContract.buildTreeDocumentUri("storage", folder.getPath()))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    public final Intent document(byte[] content) throws Exception {
        File file = temporaryFolder.newFile();
        Files.write(file.toPath(), content);
        return new Intent().setData(DocumentsContract.buildDocumentUri("storage", file.getPath()));
    }

    @Before
    public final void startWithStorage() {
        controller = start();
        activity = controller.get();
        tree = storage(temporaryFolder.getRoot());
    }

    @Test
    public void startsFromTheLaunchIntentAndRefusesUnknownCalls() {
        assertEquals("notImplemented", call(activity, activity.nativeRoot, "unknown", Map.of()).value);
    }

    @Test
    public void choosesAndKeepsTheBackupFolderAndRefusesASecondPicker() {
        Answer chosen = call(activity, activity.databaseBackupRoot, "chooseBackupFolder", Map.of());
        assertEquals("picker_busy", call(activity, activity.nativeRoot, "pickKnowledgePackage", Map.of()).value);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, answerPicker(activity, tree).getAction());
        assertEquals(tree.getDataString(), chosen.value);
        assertEquals(tree.getDataString(), activity.getSharedPreferences("database_backup", Activity.MODE_PRIVATE)
                .getString("automatic_backup_tree", null));

        Answer cancelled = call(activity, activity.databaseBackupRoot, "chooseBackupFolder", Map.of());
        answerPicker(activity, null);
        assertNull(cancelled.value);
    }

    @Test
    public void automaticBackupKeepsTheFiveNewest() throws Exception {
        File source = temporaryFolder.newFile();
        Files.write(source.toPath(), new byte[100]);
        String automatic = "我要学英语-自动备份-";
        Map<String, Object> arguments = Map.of("path", source.getPath(), "fileName", automatic + "7.ekbackup");
        assertEquals(0L, call(activity, activity.databaseBackupRoot, "backupToFolder", arguments).value);

        File folder = temporaryFolder.newFolder();
        for (int i = 1; i <= 6; i++) {
            File old = new File(folder, automatic + i + ".ekbackup");
            old.createNewFile();
            old.setLastModified(1000000000000L + i * 1000L);
        }
        File other = new File(folder, "other.ekbackup");
        other.createNewFile();
        call(activity, activity.databaseBackupRoot, "chooseBackupFolder", Map.of());
        answerPicker(activity, storage(folder));

        assertEquals(100L, call(activity, activity.databaseBackupRoot, "backupToFolder", arguments).value);
        assertEquals(6, folder.list().length);
        assertFalse(new File(folder, automatic + "2.ekbackup").exists());
        assertTrue(other.exists());
    }

    @Test
    public void savesTheBackupWhereTheUserPicks() throws Exception {
        File source = temporaryFolder.newFile();
        Files.write(source.toPath(), new byte[40]);
        Map<String, Object> arguments = Map.of("path", source.getPath(), "fileName", "backup.ekbackup");

        Answer saved = call(activity, activity.databaseBackupRoot, "saveBackup", arguments);
        Intent picked = document(new byte[0]);
        assertEquals("backup.ekbackup", answerPicker(activity, picked).getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(40L, saved.value);
        assertEquals(40L, new File(DocumentsContract.getDocumentId(picked.getData())).length());

        Answer cancelled = call(activity, activity.databaseBackupRoot, "saveBackup", arguments);
        answerPicker(activity, null);
        assertEquals("backup_cancelled", cancelled.value);

        Files.write(source.toPath(), new byte[15]);
        Answer empty = call(activity, activity.databaseBackupRoot, "saveBackup", arguments);
        picked = document(new byte[0]);
        answerPicker(activity, picked);
        assertEquals("backup_write_failed", empty.value);
        assertFalse(new File(DocumentsContract.getDocumentId(picked.getData())).exists());
    }

    @Test
    public void restoresOnlyZipOrSqliteBackups() throws Exception {
        for (byte[] backup : new byte[][] { "SQLite format 3\u0000".getBytes("UTF-8"), { 'P', 'K', 3, 4 } }) {
            Answer restored = call(activity, activity.databaseBackupRoot, "pickBackup", Map.of());
            answerPicker(activity, document(backup));
            assertArrayEquals(backup, (byte[]) restored.value);
        }
        Answer refused = call(activity, activity.databaseBackupRoot, "pickBackup", Map.of());
        answerPicker(activity, document("SQLite format 2\u0000".getBytes("UTF-8")));
        assertEquals("backup_read_failed", refused.value);
    }

    @Test
    public void importsAKnowledgePackage() throws Exception {
        Answer imported = call(activity, activity.nativeRoot, "pickKnowledgePackage", Map.of());
        answerPicker(activity, document(new byte[] { 1, 2, 3 }));
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) imported.value);
    }

    @Test
    public void installWaitsUntilUnknownSourcesAreAllowed() {
        File apkFile = new File(activity.getCacheDir(), "updates/app.apk");
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertNull(call(activity, activity.appUpdateRoot, "installApk", Map.of("path", apkFile.getPath())).value);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.dorvevex.english_knowledge", settings.getDataString());
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://com.dorvevex.english_knowledge.fileprovider/cache/updates/app.apk", install.getDataString());

        call(activity, activity.appUpdateRoot, "installApk", Map.of("path", "/elsewhere/app.apk"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void preparesTheSpeechAssets() throws Exception {
        assertEquals("speech_assets_failed", call(activity, activity.speechAssetsRoot, "buildSpeechConfig", Map.of()).value);

        File modelDirectory = new File(activity.getFilesDir(), "android_speech/paraformer_zh_en");
        File modelFile = new File(modelDirectory, "model.int8.onnx");
        File tokensFile = new File(modelDirectory, "tokens.txt");
        new RandomAccessFile(modelFile, "rw").setLength(81828675L);
        new RandomAccessFile(tokensFile, "rw").setLength(75352L);
        assertEquals(Map.of("modelPath", modelFile.getPath(), "tokensPath", tokensFile.getPath()),
                call(activity, activity.speechAssetsRoot, "buildSpeechConfig", Map.of()).value);

        File sample = new File(modelDirectory, "sample.txt");
        Files.write(sample.toPath(), "old".getBytes("UTF-8"));
        activity.copyAssetIfChanged("speech/sample.txt", sample, 7);
        assertEquals("old", new String(Files.readAllBytes(sample.toPath()), "UTF-8"));
        activity.copyAssetIfChanged("speech/sample.txt", sample, 6);
        assertEquals("tokens", new String(Files.readAllBytes(sample.toPath()), "UTF-8"));
    }
}
