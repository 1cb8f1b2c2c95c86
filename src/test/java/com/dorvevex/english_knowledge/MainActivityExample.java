/*
 * Launches MainActivity under Robolectric, answers its backup-folder picker with a new temporary
 * directory, then asks it to back up the file that the backup property names. Nothing is asserted:
 * both answers and the folder's listing are only printed.
 */
package com.dorvevex.english_knowledge;

import static com.dorvevex.english_knowledge.MainActivityTest.answerPicker;
import static com.dorvevex.english_knowledge.MainActivityTest.call;
import static com.dorvevex.english_knowledge.MainActivityTest.storage;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The start, as the README gives it: an automatic backup of the file that -Dbackup names.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDocumentsProvider.class)
public class MainActivityExample {

    @Test
    public void backUpIntoAChosenFolder() throws Exception {
        MainActivity activity = MainActivityTest.start().get();
        File folder = Files.createTempDirectory("backups").toFile();
        // The chosen Answer is filled only once answerPicker delivers the picker's result on the
        // next line.
        MainActivityTest.Answer chosen = call(activity, activity.databaseBackupRoot, "chooseBackupFolder", Map.of());
        answerPicker(activity, storage(folder));
        System.out.println("chooseBackupFolder: " + chosen.value);
        // Map.of rejects null values, so without -Dbackup this call throws NullPointerException;
        // the millisecond timestamp gives each run its own file name.
        MainActivityTest.Answer written = call(activity, activity.databaseBackupRoot, "backupToFolder", Map.of(
                "path", System.getProperty("backup"), "fileName", "我要学英语-自动备份-" + System.currentTimeMillis() + ".ekbackup"));
        System.out.println("backupToFolder: " + written.value);
        System.out.println(folder + ": " + Arrays.toString(folder.list()));
    }
}
