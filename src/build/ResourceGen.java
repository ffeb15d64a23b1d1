import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build-time generator: reads resources.txt and writes every resource file the game opens, in the
 * formats its reading code expects (see the comments in resources.txt). Run by Maven as
 * java ResourceGen.java resources.txt target/classes.
 */
public class ResourceGen
{
	static File outDir;
	static String path;
	static List<ByteArrayOutputStream> entries = new ArrayList<>();
	static DataOutputStream out;

	public static void main(String[] args) throws IOException
	{
		outDir = new File(args[1]);
		List<String> lines = Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8);
		for (int n = 0; n < lines.size(); n++)
		{
			String line = lines.get(n).trim();
			if (line.isEmpty() || line.startsWith("#"))
			{
				continue;
			}
			String[] w = line.split("\\s+");
			switch (w[0])
			{
				case "file": flush(); path = w[1]; entry(); break;
				case "entry": if (out.size() > 0 || entries.size() > 1) entry(); break;
				case "b": for (int k = 1; k < w.length; k++) out.write(num(w[k])); break;
				case "s": for (int k = 1; k < w.length; k++) out.writeShort(num(w[k])); break;
				case "i": for (int k = 1; k < w.length; k++) out.writeInt(num(w[k])); break;
				case "u": out.writeUTF(text(line.substring(1).trim())); break;
				case "bytes": out.write(w.length - 1); for (int k = 1; k < w.length; k++) out.write(num(w[k])); break;
				case "img": image(w, false); break;
				case "tiles": image(w, true); break;
				case "table": n = table(lines, n); break;
				case "wav": wav(); break;
				case "midi": midi(); break;
				case "strings": n = strings(lines, n); break;
				case "ani": n = ani(lines, n); break;
				default: throw new IOException("line " + (n + 1) + ": " + line);
			}
		}
		flush();
	}

	static int num(String s)
	{
		return s.startsWith("#") ? Integer.parseInt(s.substring(1), 16) : Integer.parseInt(s);
	}

	static String text(String s)
	{
		return s.equals("-") ? "" : s.replace("\\n", "\n");
	}

	static void entry()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		entries.add(bytes);
		out = new DataOutputStream(bytes);
	}

	/** A file of several entries gets a leading table of shorts: entry k starts offset bytes after the table slot k. */
	static void flush() throws IOException
	{
		if (path == null)
		{
			return;
		}
		File file = new File(outDir, path);
		file.getParentFile().mkdirs();
		DataOutputStream file1 = new DataOutputStream(new FileOutputStream(file));
		if (entries.size() > 1)
		{
			int offset = entries.size() * 2;
			for (int k = 0; k < entries.size(); k++)
			{
				file1.writeShort(offset - 2 * k - 2);
				offset += entries.get(k).size();
			}
		}
		for (ByteArrayOutputStream e : entries)
		{
			e.writeTo(file1);
		}
		file1.close();
		entries.clear();
		path = null;
	}

	/** strings: lines "index text" up to "end"; written as a count and the strings last first. */
	static int strings(List<String> lines, int n) throws IOException
	{
		List<String> list = new ArrayList<>();
		String line;
		while (!(line = lines.get(++n).trim()).equals("end"))
		{
			int space = line.indexOf(' ');
			int index = Integer.parseInt(space < 0 ? line : line.substring(0, space));
			while (list.size() <= index)
			{
				list.add("");
			}
			list.set(index, space < 0 ? "" : text(line.substring(space + 1).trim()));
		}
		out.write(list.size());
		for (int k = list.size() - 1; k >= 0; k--)
		{
			out.writeUTF(list.get(k));
		}
		return n;
	}

	/** table: "bytes" rows up to "end"; written as a count and the rows last first (readByteTable). */
	static int table(List<String> lines, int n) throws IOException
	{
		List<String> rows = new ArrayList<>();
		String line;
		while (!(line = lines.get(++n).trim()).equals("end"))
		{
			rows.add(line.substring("bytes".length()).trim());
		}
		out.write(rows.size());
		for (int k = rows.size() - 1; k >= 0; k--)
		{
			String[] w = rows.get(k).split("\\s+");
			out.write(w.length);
			for (String x : w)
			{
				out.write(num(x));
			}
		}
		return n;
	}

	/**
	 * ani ... end: "image name", "module x y w h" (of the last image), "frame m x y t ...",
	 * "seq frame time ...", "shadow id dx dy", "event bits" (one per seq). Tables are written
	 * last entry first, as Animation.loadCommonData reads them.
	 */
	static int ani(List<String> lines, int n) throws IOException
	{
		List<String> names = new ArrayList<>();
		List<List<Integer>> modules = new ArrayList<>();
		List<int[]> frames = new ArrayList<>(), seqs = new ArrayList<>();
		List<Integer> events = new ArrayList<>();
		int[] shadow = null;
		String line;
		while (!(line = lines.get(++n).trim()).equals("end"))
		{
			String[] w = line.split("\\s+");
			int[] v = new int[w.length - 1];
			for (int k = 0; k < v.length && !w[0].equals("image"); k++)
			{
				v[k] = num(w[k + 1]);
			}
			switch (w[0])
			{
				case "image": names.add(w[1]); modules.add(new ArrayList<>()); break;
				case "module": for (int x : v) modules.get(modules.size() - 1).add(x); break;
				case "frame": frames.add(v); break;
				case "seq": seqs.add(v); break;
				case "shadow": shadow = v; break;
				case "event": for (int x : v) events.add(x); break;
				default: throw new IOException("ani line " + (n + 1) + ": " + line);
			}
		}
		out.write(names.size());
		for (int k = names.size() - 1; k >= 0; k--)
		{
			out.writeUTF(names.get(k));
		}
		out.write(modules.size());
		for (int k = modules.size() - 1; k >= 0; k--)
		{
			List<Integer> m = modules.get(k);
			out.write(m.size() / 4);
			for (int j = m.size() - 1; j >= 0; j--)
			{
				out.write(m.get(j));
			}
		}
		out.write(modules.size());
		for (int k = 0, start = 0; k < modules.size(); start += modules.get(k++).size() / 4)
		{
			out.write(start);
		}
		out.write(frames.size());
		for (int k = frames.size() - 1; k >= 0; k--)
		{
			int[] f = frames.get(k);
			out.write(f.length / 4);
			for (int j = f.length - 4; j >= 0; j -= 4)
			{
				out.write(f[j]);
				out.writeShort(f[j + 1]);
				out.writeShort(f[j + 2]);
				out.write(f[j + 3]);
			}
		}
		out.write(seqs.size());
		for (int k = seqs.size() - 1; k >= 0; k--)
		{
			out.write(seqs.get(k).length);
			for (int x : seqs.get(k))
			{
				out.write(x);
			}
		}
		if (shadow != null)
		{
			for (int x : shadow)
			{
				out.write(x);
			}
		}
		out.write(events.size());
		for (int k = events.size() - 1; k >= 0; k--)
		{
			out.writeInt(events.get(k));
		}
		return n;
	}

	/**
	 * img w h colour [colour...]: a flat indexed PNG in SpriteSheet.loadSprite's split: total
	 * length, PLTE chunk size, IHDR data and CRC, the chunks after PLTE without IEND, then one
	 * PLTE chunk per colour (the first is the plain image, the others its variants).
	 * tiles w h colour...: one palette, the image cut into squares of height h, square k in colour k.
	 */
	static void image(String[] w, boolean tiles) throws IOException
	{
		int width = num(w[1]), height = num(w[2]);
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(ihdr);
		d.writeInt(width);
		d.writeInt(height);
		d.write(new byte[] {8, 3, 0, 0, 0});
		byte[] raw = new byte[(width + 1) * height];
		for (int k = 0; tiles && k < raw.length; k++)
		{
			raw[k] = (byte) (k % (width + 1) == 0 ? 0 : (k % (width + 1) - 1) / height);
		}
		Deflater deflater = new Deflater(9);
		deflater.setInput(raw);
		deflater.finish();
		byte[] buffer = new byte[raw.length + 64];
		byte[] idat = new byte[deflater.deflate(buffer)];
		System.arraycopy(buffer, 0, idat, 0, idat.length);
		byte[] ihdrChunk = chunk("IHDR", ihdr.toByteArray());
		byte[] idatChunk = chunk("IDAT", idat);
		int colours = tiles ? w.length - 3 : 1;
		int paletteSize = 12 + 3 * colours;
		out.writeInt(33 + paletteSize + idatChunk.length + 12);
		out.writeShort(paletteSize);
		out.write(ihdrChunk, 8, 17);
		out.write(idatChunk);
		for (int k = 3; k < w.length; k += colours)
		{
			byte[] palette = new byte[3 * colours];
			for (int j = 0; j < palette.length; j++)
			{
				palette[j] = (byte) (num(w[k + j / 3]) >> 16 - j % 3 * 8);
			}
			out.write(chunk("PLTE", palette));
		}
	}

	static byte[] chunk(String type, byte[] data) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(bytes.toByteArray(), 4, data.length + 4);
		d.writeInt((int) crc.getValue());
		return bytes.toByteArray();
	}

	/** A silent 8 kHz 8-bit mono WAV of 0.1 s. */
	static void wav() throws IOException
	{
		int samples = 800;
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + samples));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 8));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(samples));
		for (int k = 0; k < samples; k++)
		{
			out.write(128);
		}
	}

	/** A MIDI file of one track that plays no note for one beat. */
	static void midi() throws IOException
	{
		out.writeBytes("MThd");
		out.writeInt(6);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(96);
		out.writeBytes("MTrk");
		out.writeInt(4);
		out.write(new byte[] {0x60, (byte) 0xFF, 0x2F, 0});
	}
}
