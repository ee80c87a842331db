/*
 * For each source/output folder pair in the arguments, turns every subfolder of the source into
 * one .pak file in the output folder, and an unpaired last argument is skipped. Files in a pack
 * are sorted by path. Each one adds its length as a big-endian int, its name and a carriage return
 * to the index, and its bytes to the data block in the same order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

// Build step: writes every folder under a packs folder as NAME.pak (the layout ResourceArchive.load reads).
// Usage: java MakePacks.java <packs folder> <output folder> [<packs folder> <output folder> ...]
public class MakePacks {
    public static void main(String[] args) throws Exception {
        for (int a = 0; a + 1 < args.length; a += 2) {
            File[] packs = new File(args[a]).listFiles(File::isDirectory);
            new File(args[a + 1]).mkdirs();
            for (File pack : packs == null ? new File[0] : packs) {
                File[] entries = pack.listFiles(File::isFile);
                Arrays.sort(entries);
                ByteArrayOutputStream index = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
                DataOutputStream indexOut = new DataOutputStream(index);
                for (File entry : entries) {
                    byte[] bytes = Files.readAllBytes(entry.toPath());
                    indexOut.writeInt(bytes.length);
                    indexOut.writeBytes(entry.getName() + "\r");
                    data.write(bytes);
                }
                DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(args[a + 1], pack.getName() + ".pak")));
                // The length counts the three header ints too: a 20-byte index and 100 data bytes
                // give 132.
                out.writeInt(12 + index.size() + data.size());
                out.writeInt(index.size());
                out.writeInt(entries.length);
                index.writeTo(out);
                data.writeTo(out);
                out.close();
            }
        }
    }
}
