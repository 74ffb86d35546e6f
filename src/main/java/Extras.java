/*
 * Saves and restores achievements, statistics and the two sound settings as one binary record
 * through SaveStore. saveState writes the achievement flags, then every statistics cell row by
 * row, then soundOn and musicVolume. loadState reads them back in exactly that order, so any field
 * added to one method must be added at the same place in the other. After loading,
 * GameCanvas.musicChanged rebuilds the sound mode from the restored values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

// Achievements, statistics and the sound options, kept in record 4 beside the global record
class Extras {

    static void saveState() throws IOException, RecordStoreException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        for (int i = 0; i < GameCanvas.achievements.length; i++) {
            dos.writeBoolean(GameCanvas.achievements[i]);
        }
        for (int i = 0; i < GameCanvas.statistics.length; i++) {
            for (int j = 0; j < GameCanvas.statistics[i].length; j++) {
                dos.writeInt(GameCanvas.statistics[i][j]);
            }
        }
        dos.writeBoolean(GameCanvas.soundOn);
        // writeByte keeps only the low 8 bits of musicVolume.
        dos.writeByte(GameCanvas.musicVolume);
        SaveStore.writeRecord(4, baos);
    }

    static void loadState() throws IOException {
        ByteArrayInputStream bais = SaveStore.readRecord(4);
        // With no saved record, the defaults already in GameCanvas stay as they are.
        if (bais == null) {
            return;
        }
        DataInputStream dis = new DataInputStream(bais);
        for (int i = 0; i < GameCanvas.achievements.length; i++) {
            GameCanvas.achievements[i] = dis.readBoolean();
        }
        for (int i = 0; i < GameCanvas.statistics.length; i++) {
            for (int j = 0; j < GameCanvas.statistics[i].length; j++) {
                GameCanvas.statistics[i][j] = dis.readInt();
            }
        }
        GameCanvas.soundOn = dis.readBoolean();
        GameCanvas.musicVolume = dis.readByte();
        // soundMode is derived from soundOn and musicVolume, so it must be recomputed after both
        // are read.
        GameCanvas.musicChanged();
    }
}
