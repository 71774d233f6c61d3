/*
 * Tests the SQL service against a live MySQL "music" table. The first test seeds rows, points the
 * service at a temporary folder through the musicDir property, and runs it on a background thread.
 * It then polls until every row reaches State 2 and inspects the MIDI file that was written. The
 * second test hides the table to check that a database error is printed to standard output.
 */
package Sydavia.webfinal.SQL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Test;

public class SQLTest {
    @Test
    public void convertsWaitingSongsAndRefusesNamesOutsideTheFolder() throws Exception {
        File dir = Files.createTempDirectory("music").toFile();
        File escape = new File(dir.getParentFile(), "escape.midi");
        // Removes any escape.midi left by an earlier run, so the check at the end only reflects
        // this run.
        escape.delete();
        Connection conn = DriverManager.getConnection(
                "jdbc:mysql://localhost/finalproject", "finalproject", "YOUR_DB_PASSWORD");
        Statement stmt = conn.createStatement();
        stmt.executeUpdate("DELETE FROM music");
        stmt.executeUpdate("INSERT INTO music (MusicName, Creater, Music_data, State) VALUES"
                + " ('typo','bob','I[Nope] C',0), ('scale','amy','C D E F G',0), ('old','cat','C D',2), ('../../../escape','eve','C',0)");
        // The folder path ends with a separator. If the service builds "eve_../../../escape.midi"
        // inside it, that path would resolve to escape.midi in the parent folder.
        System.setProperty("musicDir", dir.getPath() + File.separator);

        Thread service = new Thread(() -> SQL.main(new String[0]));
        // Daemon status keeps a still-running service from holding the JVM open after the test.
        service.setDaemon(true);
        service.start();
        // Polls at most 300 times, 100 ms apart, which is about 30 seconds.
        for (int i = 0; i < 300; i++) {
            ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM music WHERE State <> 2");
            rs.next();
            if (rs.getInt(1) == 0)
                break;
            Thread.sleep(100);
        }
        conn.close();

        File midi = new File(dir, "amy_scale.midi");
        assertTrue(midi.exists());
        List<Integer> keys = new ArrayList<>();
        for (Track track : MidiSystem.getSequence(midi).getTracks()) {
            for (int i = 0; i < track.size(); i++) {
                MidiEvent event = track.get(i);
                if (event.getMessage() instanceof ShortMessage) {
                    ShortMessage message = (ShortMessage) event.getMessage();
                    // A NOTE_ON message with velocity 0 acts as a note-off, so it is skipped.
                    if (message.getCommand() == ShortMessage.NOTE_ON && message.getData2() > 0)
                        keys.add(message.getData1());
                }
            }
        }
        // "C D E F G" is expected as keys 60, 62, 64, 65 and 67, counting up from middle C.
        assertEquals(Arrays.asList(60, 62, 64, 65, 67), keys);
        // The "old" row was seeded at State 2, so it must not be converted.
        assertFalse(new File(dir, "cat_old.midi").exists());
        assertFalse(escape.exists());
    }

    @Test
    public void reportsADatabaseFailure() throws Exception {
        Connection conn = DriverManager.getConnection(
                "jdbc:mysql://localhost/finalproject", "finalproject", "YOUR_DB_PASSWORD");
        Statement stmt = conn.createStatement();
        // Renaming the table makes the service's queries fail. The finally block restores the
        // table even if main throws.
        stmt.executeUpdate("RENAME TABLE music TO music_gone");
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            SQL.main(new String[0]);
        } finally {
            System.setOut(stdout);
            stmt.executeUpdate("RENAME TABLE music_gone TO music");
            conn.close();
        }
        assertTrue(out.toString().contains("SQLexception!!"));
    }
}
