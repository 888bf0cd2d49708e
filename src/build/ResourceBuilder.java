import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build step (run by Maven before packaging, not part of the game): turns each readable
 * src/main/data/NAME.txt into the binary resource /NAME. Files ending in .inc are only included.
 *
 * One directive a line, '#' starts a comment line:
 *   u8 / u16 / s32 N...     numbers as bytes, big-endian shorts, ints
 *   utf "text"              a DataOutput UTF string
 *   strings {  "a"  "b" }   short count, one UTF a line, short check sum of first chars
 *   block { ... }           the content prefixed with its unsigned short length
 *   grid { 0110 ... }       one byte a character: 0-9, then a-z for 10..35
 *   image FLAG W H RRGGBB   an image entry: flag, unsigned short length, a plain PNG
 *   image 128               an empty image entry (flag 0x80 alone)
 *   png W H RRGGBB          a plain one-colour PNG, bare
 *   midi NOTE...            a one-track MIDI file playing the notes, a quarter each
 *   include FILE            the directives of another file, relative to the data folder
 */
public final class ResourceBuilder {
   private final File root;
   private List<String> lines;
   private int pos;

   private ResourceBuilder(File root) {
      this.root = root;
   }

   public static void main(String[] args) throws IOException {
      File in = new File(args[0]);
      File out = new File(args[1]);
      build(new ResourceBuilder(in), in, out);
   }

   private static void build(ResourceBuilder builder, File dir, File out) throws IOException {
      for (File file : dir.listFiles()) {
         String name = file.getName();
         if (file.isDirectory()) {
            build(builder, file, new File(out, name));
         } else if (name.endsWith(".txt")) {
            out.mkdirs();
            // The output name drops ".txt", so data/d.txt becomes out/d; other files in the tree
            // are skipped.
            Files.write(new File(out, name.substring(0, name.length() - 4)).toPath(), builder.assemble(file));
         }
      }
   }

   private byte[] assemble(File file) throws IOException {
      // Include calls assemble on this same builder, so the including file's lines and position
      // are saved here and restored below, and reading carries on after the include line.
      List<String> savedLines = lines;
      int savedPos = pos;
      lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
      pos = 0;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try {
         section(new DataOutputStream(bytes), false);
      } catch (RuntimeException e) {
         // pos is already past the failing line, so it is that line's 1-based number.
         throw new IOException(file + ":" + pos + ": " + e.getMessage(), e);
      }
      lines = savedLines;
      pos = savedPos;
      return bytes.toByteArray();
   }

   /** Writes directives up to the end of the file, or up to a closing brace when nested. */
   private void section(DataOutputStream out, boolean nested) throws IOException {
      while (pos < lines.size()) {
         String line = lines.get(pos++).trim();
         if (line.isEmpty() || line.startsWith("#")) {
            continue;
         }
         if (line.equals("}")) {
            if (nested) {
               return;
            }
            throw new IllegalStateException("unexpected }");
         }
         String[] words = line.split("\\s+");
         String op = words[0];
         if (op.equals("u8")) {
            for (int i = 1; i < words.length; i++) {
               out.writeByte(number(words[i]));
            }
         } else if (op.equals("u16")) {
            for (int i = 1; i < words.length; i++) {
               out.writeShort(number(words[i]));
            }
         } else if (op.equals("s32")) {
            for (int i = 1; i < words.length; i++) {
               out.writeInt(number(words[i]));
            }
         } else if (op.equals("utf")) {
            out.writeUTF(quoted(line));
         } else if (op.equals("strings")) {
            strings(out);
         } else if (op.equals("block")) {
            ByteArrayOutputStream inner = new ByteArrayOutputStream();
            section(new DataOutputStream(inner), true);
            // The length is written as a short, so a block's content has to stay within 65535
            // bytes to be read back whole.
            out.writeShort(inner.size());
            inner.writeTo(out);
         } else if (op.equals("grid")) {
            grid(out);
         } else if (op.equals("image")) {
            int flag = number(words[1]);
            out.writeByte(flag);
            // With the high bit of the flag set, no length or PNG follows and words 2 to 4 are not
            // read.
            if ((flag & 0x80) == 0) {
               byte[] png = png(number(words[2]), number(words[3]), Integer.parseInt(words[4], 16));
               out.writeShort(png.length);
               out.write(png);
            }
         } else if (op.equals("png")) {
            out.write(png(number(words[1]), number(words[2]), Integer.parseInt(words[3], 16)));
         } else if (op.equals("midi")) {
            out.write(midi(words));
         } else if (op.equals("include")) {
            // The path is relative to the data root, not to the folder of the including file.
            out.write(assemble(new File(root, words[1])));
         } else {
            throw new IllegalStateException("unknown directive " + op);
         }
      }
      if (nested) {
         throw new IllegalStateException("missing }");
      }
   }

   private static int number(String word) {
      // Only a lower-case "0x" prefix means hex; writeByte and writeShort keep the low bits, so u8
      // 255 and u8 -1 give the same byte.
      return word.startsWith("0x") ? Integer.parseInt(word.substring(2), 16) : Integer.parseInt(word);
   }

   private static String quoted(String line) {
      int start = line.indexOf('"');
      // The last quote ends the text, so inner quotes are kept: utf "say "hi"" writes say "hi".
      int end = line.lastIndexOf('"');
      if (start < 0 || end <= start) {
         throw new IllegalStateException("expected a quoted string");
      }
      return line.substring(start + 1, end);
   }

   private void strings(DataOutputStream out) throws IOException {
      ByteArrayOutputStream inner = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(inner);
      short count = 0;
      short sum = 0;
      while (true) {
         // The list ends only at a "}" line; without one, reading runs past the file's end and
         // fails with the position.
         String line = lines.get(pos++).trim();
         if (line.equals("}")) {
            break;
         }
         if (line.isEmpty() || line.startsWith("#")) {
            continue;
         }
         String text = quoted(line);
         data.writeUTF(text);
         if (text.length() > 0) {
            // The sum wraps as a short; "Go" and "Back" give 71 + 66 = 137. An empty string is
            // counted but adds nothing.
            sum += text.charAt(0);
         }
         count++;
      }
      out.writeShort(count);
      inner.writeTo(out);
      out.writeShort(sum);
   }

   private void grid(DataOutputStream out) throws IOException {
      while (true) {
         String line = lines.get(pos++).trim();
         if (line.equals("}")) {
            return;
         }
         if (line.isEmpty() || line.startsWith("#")) {
            continue;
         }
         for (int i = 0; i < line.length(); i++) {
            // Radix 36 reads '0'..'9' as 0..9 and 'a'..'z' or 'A'..'Z' as 10..35; any other
            // character gives -1, written as 0xFF.
            out.writeByte(Character.digit(line.charAt(i), 36));
         }
      }
   }

   private static byte[] png(int width, int height, int rgb) throws IOException {
      // TYPE_INT_RGB has no alpha, so the top byte of rgb has no effect.
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width; x++) {
            image.setRGB(x, y, rgb);
         }
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ImageIO.write(image, "png", bytes);
      return bytes.toByteArray();
   }

   /** A format 0 standard MIDI file, 96 ticks a quarter, one piano note a quarter. */
   private static byte[] midi(String[] words) throws IOException {
      ByteArrayOutputStream track = new ByteArrayOutputStream();
      for (int i = 1; i < words.length; i++) {
         int note = number(words[i]);
         // Each note is delta 0, note-on at velocity 100, delta 0x60 = 96 ticks (one quarter,
         // fitting one variable-length byte), note-off; notes must be 0..127.
         track.write(new byte[] { 0, (byte) 0x90, (byte) note, 100, 0x60, (byte) 0x80, (byte) note, 0 });
      }
      // The end-of-track meta event closes the track; the MTrk length below counts it.
      track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeBytes("MThd");
      // Header: 6 bytes of data, format 0, one track, 96 ticks a quarter.
      out.writeInt(6);
      out.writeShort(0);
      out.writeShort(1);
      out.writeShort(96);
      out.writeBytes("MTrk");
      out.writeInt(track.size());
      track.writeTo(out);
      return bytes.toByteArray();
   }
}
