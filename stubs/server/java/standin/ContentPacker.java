/*
 * STAND-IN (test code, not part of the app). The content-protection half of the e-book store
 * server that StoreServer replaces: it wraps the download link and the AES key with the device's
 * RSA public key, and packs the per-loan EPUB files and magazine edition zips with encrypted
 * chapters/pages. It also draws the small PNG covers the stand-in serves.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Packs and protects the content delivered by the store stand-in.
 * <p>
 * The app decrypts {@code link} and {@code password} with RSA/ECB/PKCS1Padding, so the same
 * padding is used here. The clear password is a 16-character ASCII string whose bytes are
 * the AES-128 key (SymmetricEncryption uses {@code new String(password).getBytes()} as the key).
 * Each protected file is IV (16 bytes) followed by AES/CBC/PKCS5Padding ciphertext.
 */
final class ContentPacker {

    /** RSA transformation the app's cipher uses. */
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /** Transformation SymmetricEncryption decrypts with. */
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final int PASSWORD_LENGTH = 16;
    private static final String PASSWORD_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    private ContentPacker() {
    }

    /**
     * Decodes a Base64 X.509 RSA public key as the app registers it.
     */
    static PublicKey parsePublicKey(final String base64) throws GeneralSecurityException {
        final byte[] encoded = Base64.getMimeDecoder().decode(base64);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * RSA-encrypts the UTF-8 bytes of the text with the device key and returns them in Base64.
     */
    static String wrap(final PublicKey key, final String text) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A fresh 16-character password; its ASCII bytes are the AES-128 key.
     */
    static String newPassword() {
        final StringBuilder sb = new StringBuilder(PASSWORD_LENGTH);
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            sb.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * IV followed by the AES/CBC/PKCS5Padding ciphertext of the data, keyed by the password bytes.
     */
    static byte[] encrypt(final String password, final byte[] clear) throws GeneralSecurityException {
        final byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        final Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(password.getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(iv));
        final byte[] data = cipher.doFinal(clear);
        final byte[] result = new byte[IV_LENGTH + data.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(data, 0, result, IV_LENGTH, data.length);
        return result;
    }

    /**
     * One chapter of a book: its file name inside OEBPS, its TOC label and its XHTML text.
     */
    static final class Chapter {
        final String mFile;
        final String mTitle;
        final String mXhtml;

        Chapter(final String file, final String title, final String xhtml) {
            mFile = file;
            mTitle = title;
            mXhtml = xhtml;
        }
    }

    /**
     * Builds an EPUB: mimetype (stored), META-INF/container.xml, OEBPS/content.opf and
     * OEBPS/toc.ncx in clear, and every chapter encrypted with the password.
     */
    static byte[] buildEpub(final int bookId, final String title, final String author,
            final String language, final List<Chapter> chapters, final String password)
            throws IOException, GeneralSecurityException {
        final StringBuilder manifest = new StringBuilder();
        final StringBuilder spine = new StringBuilder();
        final StringBuilder navMap = new StringBuilder();
        int order = 1;
        for (final Chapter chapter : chapters) {
            final String id = "chap" + order;
            manifest.append("    <item id=\"").append(id).append("\" href=\"").append(chapter.mFile)
                    .append("\" media-type=\"application/xhtml+xml\"/>\n");
            spine.append("    <itemref idref=\"").append(id).append("\"/>\n");
            navMap.append("    <navPoint id=\"nav").append(order).append("\" playOrder=\"").append(order)
                    .append("\">\n      <navLabel><text>").append(xml(chapter.mTitle))
                    .append("</text></navLabel>\n      <content src=\"").append(chapter.mFile)
                    .append("\"/>\n    </navPoint>\n");
            order++;
        }
        final String uid = "urn:oibookstore:book:" + bookId;
        final String container = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
                + "  <rootfiles>\n"
                + "    <rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>\n"
                + "  </rootfiles>\n"
                + "</container>\n";
        final String opf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"bookid\">\n"
                + "  <metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
                + "    <dc:title>" + xml(title) + "</dc:title>\n"
                + "    <dc:creator>" + xml(author) + "</dc:creator>\n"
                + "    <dc:language>" + xml(language) + "</dc:language>\n"
                + "    <dc:identifier id=\"bookid\">" + uid + "</dc:identifier>\n"
                + "  </metadata>\n"
                + "  <manifest>\n"
                + "    <item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n"
                + manifest
                + "  </manifest>\n"
                + "  <spine toc=\"ncx\">\n"
                + spine
                + "  </spine>\n"
                + "</package>\n";
        final String ncx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n"
                + "  <head><meta name=\"dtb:uid\" content=\"" + uid + "\"/></head>\n"
                + "  <docTitle><text>" + xml(title) + "</text></docTitle>\n"
                + "  <navMap>\n"
                + navMap
                + "  </navMap>\n"
                + "</ncx>\n";

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final ZipOutputStream zip = new ZipOutputStream(bytes);
        putStored(zip, "mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII));
        put(zip, "META-INF/container.xml", container.getBytes(StandardCharsets.UTF_8));
        put(zip, "OEBPS/content.opf", opf.getBytes(StandardCharsets.UTF_8));
        put(zip, "OEBPS/toc.ncx", ncx.getBytes(StandardCharsets.UTF_8));
        for (final Chapter chapter : chapters) {
            put(zip, "OEBPS/" + chapter.mFile, encrypt(password, chapter.mXhtml.getBytes(StandardCharsets.UTF_8)));
        }
        zip.close();
        return bytes.toByteArray();
    }

    /**
     * Builds a magazine edition zip: meta.json in clear (read by MagazineParser.parseMetaJson),
     * pages/pN.html encrypted with the password (read by MagazineFacade.getHtmlPage) and
     * pages/pN.png page images in clear.
     */
    static byte[] buildEdition(final JSONObject meta, final List<String> pagesHtml, final String password)
            throws IOException, GeneralSecurityException, JSONException {
        final JSONArray pages = new JSONArray();
        for (int i = 1; i <= pagesHtml.size(); i++) {
            final JSONObject page = new JSONObject();
            page.put("content", "pages/p" + i + ".html");
            page.put("image", "pages/p" + i + ".png");
            pages.put(page);
        }
        meta.put("pages", pages);

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final ZipOutputStream zip = new ZipOutputStream(bytes);
        put(zip, "meta.json", meta.toString().getBytes(StandardCharsets.UTF_8));
        for (int i = 1; i <= pagesHtml.size(); i++) {
            put(zip, "pages/p" + i + ".html", encrypt(password, pagesHtml.get(i - 1).getBytes(StandardCharsets.UTF_8)));
            put(zip, "pages/p" + i + ".png", png(90, 120, 0x336699 + i * 0x101010));
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static void put(final ZipOutputStream zip, final String name, final byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static void putStored(final ZipOutputStream zip, final String name, final byte[] data)
            throws IOException {
        final ZipEntry entry = new ZipEntry(name);
        final CRC32 crc = new CRC32();
        crc.update(data);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCompressedSize(data.length);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    private static String xml(final String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A small RGB PNG: the given colour with a darker band across the middle (a cover or a page
     * image).
     */
    static byte[] png(final int width, final int height, final int rgb) throws IOException {
        final int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        final byte[] raw = new byte[height * (1 + width * 3)];
        int p = 0;
        for (int y = 0; y < height; y++) {
            raw[p++] = 0; // filter: none
            final boolean band = y > height / 3 && y < height / 2;
            for (int x = 0; x < width; x++) {
                raw[p++] = (byte) (band ? r / 2 : r);
                raw[p++] = (byte) (band ? g / 2 : g);
                raw[p++] = (byte) (band ? b / 2 : b);
            }
        }
        final Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        final ByteArrayOutputStream idat = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        final ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, width);
        writeInt(ihdr, height);
        ihdr.write(new byte[] {8, 2, 0, 0, 0}); // 8-bit, truecolour, deflate, no filter, no interlace
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(final ByteArrayOutputStream out, final String type, final byte[] data)
            throws IOException {
        writeInt(out, data.length);
        final byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        final CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(final ByteArrayOutputStream out, final int v) {
        out.write((v >>> 24) & 0xff);
        out.write((v >>> 16) & 0xff);
        out.write((v >>> 8) & 0xff);
        out.write(v & 0xff);
    }
}
