/*
 * Runs as a long-lived worker that turns rows of a MySQL music table into MIDI files. It polls the
 * table without pause. For each row in state 0 it marks the row 1, renders its Music_data through
 * JFugue at tempo 120, writes the file into the music folder, then marks the row 2. One connection
 * and one prepared update are shared by the whole loop, and an SQLException ends it.
 */
package Sydavia.webfinal.SQL;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.jfugue.JFugueException;
import org.jfugue.Pattern;
import org.jfugue.Player;

public class SQL {
    private static final String DB_NAME = "finalproject";
    private static final String SQL_USER = "finalproject";
    private static final String SQL_PWD = "YOUR_DB_PASSWORD";

    public static void main(String[] args) {
        Connection conn = null;

        String musicname=null;

        System.out.println("///////******************************\\\\\\\\\\\\\\");
        System.out.println("This process is used for web_finalproject!!!");
        System.out.println("       and just keep it run at server       ");
        System.out.println("        copyright:Lumen@Jordan Reed        ");
        System.out.println("\\\\\\\\\\\\\\******************************///////");
        try{
            conn = DriverManager.getConnection(
                    "jdbc:mysql://localhost/" + DB_NAME,SQL_USER,SQL_PWD);
            Statement stmt = conn.createStatement();
            // Rows are matched by MusicName only, so every row sharing a name gets the same state.
            PreparedStatement stmt2 = conn.prepareStatement("UPDATE music SET State=? WHERE MusicName=?");

            // The loop has no exit of its own; only an SQLException from the query or an update
            // leaves it.
            while(true) {


                    ResultSet rs = stmt.executeQuery("SELECT * FROM music;");
                    rs.beforeFirst();
                    while(rs.next())
                        {
                        int state = rs.getInt("state");
                            // State 0 means waiting, 1 in progress and 2 done; rows in any other
                            // state are skipped.
                            if(state==0){
                                String music_data = rs.getString("Music_data");
                                musicname = rs.getString("MusicName");
                                String creater = rs.getString("Creater");
                                //发现尚未完成midi的音乐

                                System.out.println("File "+musicname+" to .Midi start!!!");

                                // Marking the row 1 before rendering stops later passes from
                                // picking it up again while it is processed.
                                stmt2.setInt(1, 1);
                                stmt2.setString(2, musicname);
                                stmt2.executeUpdate();
                                //修改SQL数据状态为正在进行

                                System.out.println("Now Loading...");

                                // The T120 token sets the tempo ahead of the row's notes, and the
                                // row's pattern is appended once.
                                Pattern song = new Pattern("T120");
                                Pattern pattern1 = new Pattern(music_data);
                                song.add(pattern1,1);

                                Player player = new Player();
                                // The folder comes from the musicDir system property and must end
                                // in a separator, since the name is joined on directly. For
                                // creater ann and musicname song, the default gives
                                // C:\AppServ\www\music\ann_song.midi.
                                String musicDir = System.getProperty("musicDir", "C:\\AppServ\\www\\music\\");
                                String filePath = musicDir + creater + "_" + musicname + ".midi";
                                //音乐保存

                                try {
                                    File musicFolder = new File(musicDir).getCanonicalFile();
                                    File midiFile = new File(filePath).getCanonicalFile();
                                    // Both paths are resolved canonically, so a name whose ..\
                                    // parts lead out of the folder is refused and logged as an
                                    // IOException.
                                    if (!midiFile.getPath().startsWith(musicFolder.getPath() + File.separator)) {
                                        throw new IOException("Music file path outside music folder: " + filePath);
                                    }
                                    player.saveMidi(song, midiFile);
                                } catch (IOException e) {
                                    System.out.println("IOexception!!");
                                    e.printStackTrace();
                                } catch (JFugueException e) {
                                    System.out.println("JFugueException!!");
                                    e.printStackTrace();
                                }
                                System.out.println("Finished!!");

                                System.out.println("File "+musicname+" to .Midi end!!!");

                                // This is also reached after a save error, so a failed render
                                // still ends in state 2 and is not picked up again.
                                stmt2.setInt(1, 2);
                                stmt2.setString(2, musicname);
                                stmt2.executeUpdate();
                                //音乐done
                        }
                    }
            }
        }
        catch (SQLException e) {
            System.out.println("SQLexception!!");
            e.printStackTrace();
        }finally {
            try {
                // conn stays null if getConnection itself failed.
                if(conn != null)
                    conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
