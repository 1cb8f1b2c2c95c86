package com.dorvevex.english_knowledge;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.Settings;

import androidx.core.content.FileProvider;
import androidx.core.content.ProviderConfig;

import io.flutter.embedding.android.BaseActivity;
import io.flutter.plugin.common.ResultCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.Charsets;

public final class MainActivity extends BaseActivity {

    public static final int NONE = 0;

    public final int backupWriteRequestCode = 9021;
    public final int restoreReadRequestCode = 9022;
    public final int backupFolderRequestCode = 9023;
    public final int knowledgeReadRequestCode = 9024;
    public final String databaseBackupRoot = "com.dorvevex.english_knowledge/database_backup";
    public final String nativeRoot = "com.dorvevex.english_knowledge/native";
    public final String appUpdateRoot = "com.dorvevex.english_knowledge/app_update";
    public final String speechAssetsRoot = "com.dorvevex.english_knowledge/android_speech_assets";
    public final AtomicBoolean pickerBusy = new AtomicBoolean(false);
    public ResultCallback backupResultCallback;
    public ResultCallback restoreResultCallback;
    public ResultCallback folderResultCallback;
    public ResultCallback knowledgeResultCallback;
    public File pendingBackupFile;
    public File pendingInstallFile;

    public final void copyAssetIfChanged(String assetPath, File destinationFile, long expectedLength) throws IOException {
        if (destinationFile.isFile() && destinationFile.length() == expectedLength) {
            return;
        }

        File temporaryFile = new File(destinationFile.getParentFile(), destinationFile.getName() + ".copying");
        if (temporaryFile.exists()) {
            temporaryFile.delete();
        }
        try (InputStream input = getAssets().open(assetPath);
             FileOutputStream output = new FileOutputStream(temporaryFile)) {
            Streams.copy(input, output);
            output.flush();
            output.getFD().sync();
        }
        if (temporaryFile.length() != expectedLength) {
            Logger.log("Android语音识别资源 ", destinationFile.getName(), " 不完整。");
            return;
        }
        if (destinationFile.exists()) {
            destinationFile.delete();
        }
        if (!temporaryFile.renameTo(destinationFile)) {
            Logger.log("无法保存Android语音识别资源 ", destinationFile.getName(), "。");
        }
    }

    public final long backupToFolder(File file, String fileName) throws IOException {
        SharedPreferences prefs = getSharedPreferences("database_backup", MODE_PRIVATE);
        String treeValue = prefs.getString("automatic_backup_tree", null);
        Uri treeUri = treeValue == null ? null : Uri.parse(treeValue);
        if (treeUri == null) {
            Notifier.show("请先选择自动备份文件夹。");
            return 0;
        }

        String parentDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
        Uri parentDocumentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, parentDocumentId);

        Uri documentUri = DocumentsContract.createDocument(
				getContentResolver(), 
				parentDocumentUri, 
				"application/octet-stream", 
				fileName
		);
        if (documentUri == null) {
            Notifier.show("无法在所选文件夹中创建备份。");
            return 0;
        }
        long result = writeFileToUri(file, documentUri);

        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocumentId);
        List<BackupEntry> automaticBackups = new ArrayList<>();
        try (Cursor cursor = getContentResolver().query(
				childrenUri, 
				new String[] { 
					DocumentsContract.Document.COLUMN_DOCUMENT_ID, 
					DocumentsContract.Document.COLUMN_DISPLAY_NAME, 
					DocumentsContract.Document.COLUMN_LAST_MODIFIED 
				}, null, null, null)) {
            if (cursor != null)
				while (cursor.moveToNext()) {
					String documentId = cursor.getString(0);
					String displayName = cursor.getString(1);
					if (displayName == null) {
						displayName = "";
					}
					long lastModified = cursor.getLong(2);
					if (displayName.startsWith("我要学英语-自动备份-") && displayName.endsWith(".ekbackup")) {
						automaticBackups.add(new BackupEntry(documentId, displayName, Long.valueOf(lastModified)));
					}
				}
        }

        BackupEntry[] sortedBackups = automaticBackups.toArray(new BackupEntry[0]);
        if (sortedBackups.length > 1) {
            Arrays.sort(sortedBackups, new BackupComparator());
        }
        // Keep the first five backups in sorted order and delete the rest.
        for (int i = 5; i < sortedBackups.length; i++) {
            Uri oldUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, sortedBackups[i].documentId);
            try {
                DocumentsContract.deleteDocument(getContentResolver(), oldUri);
            } catch (Throwable ignored) {
            }
        }
        return result;
    }

    // A valid backup is either a zip archive or a SQLite database file.
    public static boolean isValidBackup(byte[] backup) {
        byte[] zipSignature = new byte[] { (byte) 'P', (byte) 'K', 3, 4 };
        if (backup.length >= zipSignature.length) {
            boolean matchesZipSignature = true;
            for (int i = 0; i < zipSignature.length; i++) {
                if (backup[i] != zipSignature[i]) {
                    matchesZipSignature = false;
                    break;
                }
            }
            if (matchesZipSignature) {
                return true;
            }
        }

        byte[] sqliteSignature = "SQLite format 3\u0000".getBytes(Charsets.UTF_8);
        if (backup.length < sqliteSignature.length) {
            return false;
        }
        for (int i = 0; i < sqliteSignature.length; i++) {
            if (backup[i] != sqliteSignature[i]) {
                return false;
            }
        }
        return true;
    }

    public final long writeFileToUri(File source, Uri destination) throws IOException {
        try (ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(destination, "w")) {
            if (parcelFileDescriptor == null) {
                Notifier.show("无法打开目标文件。");
                return 0;
            }
            long size;
            try (
				FileOutputStream output = new FileOutputStream(parcelFileDescriptor.getFileDescriptor()); 
				FileInputStream input = new FileInputStream(source)
			) {
                size = Streams.copy(input, output);
                output.flush();
                output.getFD().sync();
            }
            return size;
        }
    }

    public final void installApk(File apkFile) {
        ProviderConfig config = FileProvider.getPathStrategy(
			this, 
			getPackageName() + ".fileprovider", 
			NONE
		);
        String targetPath;
        try {
            targetPath = apkFile.getCanonicalPath();
        } catch (IOException ignored) {
            Notifier.warn("Failed to resolve canonical path for ", apkFile);
            return;
        }
        Map.Entry<String, File> bestRoot = null;
        for (Map.Entry<String, File> entry : config.roots.entrySet()) {
            File root = entry.getValue();
            String rootPath = root.getPath();
            String normalizedTarget = FileProvider.removeTrailingSlash(targetPath);
            String normalizedRoot = FileProvider.removeTrailingSlash(rootPath);
            if (normalizedTarget.startsWith(normalizedRoot + "/") && (bestRoot == null || rootPath.length() > bestRoot.getValue().getPath().length())) {
                bestRoot = entry;
            }
        }
        if (bestRoot != null) {
            String rootPath = bestRoot.getValue().getPath();
            String relativePath;
            if (rootPath.endsWith("/")) {
                relativePath = targetPath.substring(rootPath.length());
            } else {
                relativePath = targetPath.substring(rootPath.length() + 1);
            }
            String encodedPath = Uri.encode(bestRoot.getKey()) + "/" + Uri.encode(relativePath, "/");
            Uri uri = new Uri.Builder()
				.scheme("content")
				.authority(config.authority)
				.encodedPath(encodedPath)
				.build();
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(installIntent);
        } else {
            Notifier.show("Failed to find configured root that contains " + targetPath);
        }
    }

    public final Map buildSpeechConfig() throws IOException {
        File modelDirectory = new File(getFilesDir(), "android_speech/paraformer_zh_en");
        modelDirectory.mkdirs();
        File modelFile = new File(modelDirectory, "model.int8.onnx");
        copyAssetIfChanged("paraformer_zh_en/model.int8.onnx", modelFile, 81828675L);
        File tokensFile = new File(modelDirectory, "tokens.txt");
        copyAssetIfChanged("paraformer_zh_en/tokens.txt", tokensFile, 75352L);
        return MapsKt.mapOf(new Pair[] {
				new Pair("modelPath", modelFile.getPath()),
                new Pair("tokensPath", tokensFile.getPath())
		});
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        pickerBusy.set(false);
        if (requestCode == backupFolderRequestCode) {
            ResultCallback callback = folderResultCallback;
            folderResultCallback = null;
            Uri treeUri = data != null ? data.getData() : null;
            if (resultCode != RESULT_OK || treeUri == null) {
                if (callback != null) {
                    callback.success(null);
                }
                return;
            }
            try {
                int permissionFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(treeUri, permissionFlags);
                getSharedPreferences("database_backup", MODE_PRIVATE)
					.edit()
					.putString("automatic_backup_tree", treeUri.toString())
					.apply();
                if (callback != null) {
                    callback.success(treeUri.toString());
                }
            } catch (Exception error) {
                if (callback != null) {
                    callback.error("backup_folder_failed", "无法保存自动备份文件夹：" + error.getMessage(), null);
                }
            }
            return;
        }
        if (requestCode == knowledgeReadRequestCode) {
            ResultCallback callback = knowledgeResultCallback;
            knowledgeResultCallback = null;
            Uri selectedUri = data != null ? data.getData() : null;
            if (resultCode != RESULT_OK || selectedUri == null) {
                if (callback != null) {
                    callback.success(null);
                }
                return;
            }
            try (InputStream input = getContentResolver().openInputStream(selectedUri)) {
                if (input == null) {
                    throw new IllegalArgumentException("无法打开知识点包。");
                }
                byte[] packageBytes = Streams.readAll(input);
                if (callback != null) {
                    callback.success(packageBytes);
                }
            } catch (Exception error) {
                if (callback != null) {
                    callback.error("knowledge_read_failed", "读取知识点包失败：" + error.getMessage(), null);
                }
            }
            return;
        }
        if (requestCode == restoreReadRequestCode) {
            ResultCallback callback = restoreResultCallback;
            restoreResultCallback = null;
            Uri selectedUri = data != null ? data.getData() : null;
            if (resultCode != RESULT_OK || selectedUri == null) {
                if (callback != null) {
                    callback.success(null);
                }
                return;
            }
            try (InputStream input = getContentResolver().openInputStream(selectedUri)) {
                if (input == null) {
                    throw new IllegalArgumentException("无法打开备份文件。");
                }
                byte[] backupBytes = Streams.readAll(input);
                if (!isValidBackup(backupBytes)) {
                    throw new IllegalArgumentException("所选文件不是有效的完整备份。");
                }
                if (callback != null) {
                    callback.success(backupBytes);
                }
            } catch (Exception error) {
                if (callback != null) {
                    callback.error("backup_read_failed", "读取备份失败：" + error.getMessage(), null);
                }
            }
            return;
        }
        if (requestCode == backupWriteRequestCode) {
            ResultCallback callback = backupResultCallback;
            File sourceFile = pendingBackupFile;
            backupResultCallback = null;
            pendingBackupFile = null;
            Uri destinationUri = data != null ? data.getData() : null;
            if (resultCode != RESULT_OK || destinationUri == null) {
                if (callback != null) {
                    callback.error("backup_cancelled", "已取消保存备份。", null);
                }
                return;
            }
            try {
                long writtenBytes = writeFileToUri(sourceFile, destinationUri);
                if (writtenBytes < 16) {
                    throw new IllegalArgumentException("写入的备份为空。");
                }
                if (callback != null) {
                    callback.success(writtenBytes);
                }
            } catch (Exception error) {
                try {
                    DocumentsContract.deleteDocument(getContentResolver(), destinationUri);
                } catch (Throwable ignored) {
                }
                if (callback != null) {
                    callback.error("backup_write_failed", "保存备份失败：" + error.getMessage(), null);
                }
            }
        }
    }

    public final boolean claimPicker(ResultCallback result) {
        if (pickerBusy.compareAndSet(false, true)) {
            return true;
        }
        result.error("picker_busy", "已有文件选择器打开。", null);
        return false;
    }

    // From Android 8 on, installing the update needs the user's leave for unknown sources.
    public final boolean mustAllowUnknownSources() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls();
    }

    @Override
    public final void onMethodCall(String channel, String method, Map<String, Object> arguments, ResultCallback result) {
        switch (channel + "/" + method) {
            case databaseBackupRoot + "/chooseBackupFolder":
                if (claimPicker(result)) {
                    folderResultCallback = result;
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), backupFolderRequestCode);
                }
                return;
            case databaseBackupRoot + "/backupToFolder":
                try {
                    result.success(backupToFolder(new File((String) arguments.get("path")), (String) arguments.get("fileName")));
                } catch (IOException error) {
                    result.error("backup_failed", "自动备份失败：" + error.getMessage(), null);
                }
                return;
            case databaseBackupRoot + "/saveBackup":
                if (claimPicker(result)) {
                    backupResultCallback = result;
                    pendingBackupFile = new File((String) arguments.get("path"));
                    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("application/octet-stream")
                            .putExtra(Intent.EXTRA_TITLE, (String) arguments.get("fileName")), backupWriteRequestCode);
                }
                return;
            case databaseBackupRoot + "/pickBackup":
                if (claimPicker(result)) {
                    restoreResultCallback = result;
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), restoreReadRequestCode);
                }
                return;
            case nativeRoot + "/pickKnowledgePackage":
                if (claimPicker(result)) {
                    knowledgeResultCallback = result;
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), knowledgeReadRequestCode);
                }
                return;
            case appUpdateRoot + "/installApk":
                File apkFile = new File((String) arguments.get("path"));
                if (mustAllowUnknownSources()) {
                    pendingInstallFile = apkFile;
                    startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
                } else {
                    installApk(apkFile);
                }
                result.success(null);
                return;
            case speechAssetsRoot + "/buildSpeechConfig":
                try {
                    result.success(buildSpeechConfig());
                } catch (IOException error) {
                    result.error("speech_assets_failed", "准备语音识别资源失败：" + error.getMessage(), null);
                }
                return;
            default:
                super.onMethodCall(channel, method, arguments, result);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        File apkFile = pendingInstallFile;
        if (apkFile == null) {
            return;
        }
        if (mustAllowUnknownSources()) {
            return;
        }
        pendingInstallFile = null;
        installApk(apkFile);
    }
}
