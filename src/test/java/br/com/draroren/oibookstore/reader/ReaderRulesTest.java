/*
 * Checks the reader's model code without any screen. The test writes a small EPUB into the app's
 * files directory: container, OPF and NCX in clear, and one chapter encrypted with AES-CBC under
 * KEY. It opens that EPUB through EpubContent, then reads the singleton EpubXMLParser's spine and
 * manifest and decrypts a Chapter with the wrapped key. A second test does pure page arithmetic on
 * a Chapter, and a third opens the same file through BookFacade under several account states.
 * keys() runs before each test so that every test gets the wrapped key and an emptied parser.
 */
package br.com.draroren.oibookstore.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import br.com.draroren.oibookstore.crypto.CryptoManager;
import br.com.draroren.oibookstore.models.Account;
import br.com.draroren.oibookstore.models.Facade;
import br.com.draroren.oibookstore.models.book.BookConfigContext;
import br.com.draroren.oibookstore.models.book.BookContext;
import br.com.draroren.oibookstore.models.book.BookFacade;
import br.com.draroren.oibookstore.models.book.LocalBook;
import br.com.draroren.oibookstore.models.content.ContentAbstract;
import br.com.draroren.oibookstore.models.content.epub.Chapter;
import br.com.draroren.oibookstore.models.content.epub.EpubContent;
import br.com.draroren.oibookstore.models.content.epub.EpubXMLParser;

/**
 * The rules under the reader, on a small EPUB made here as the store packs one: container, OPF
 * and NCX parsed as EpubContent opens the book, a chapter decrypted with the book's key, page
 * arithmetic and the positions bookmarks keep, and the rental-state gate on opening.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {

    /**
     * Sixteen ASCII characters, so KEY.getBytes() gives the 16-byte key for AES-128.
     */
    private static final String KEY = "k3yOfTheBook0016";
    private static final String CHAPTER = "<html><head><title>Um</title></head><body><p>um dia</p></body></html>";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private String mKey;

    @Before
    public void keys() {
        CryptoManager.getInstance().init(mContext);
        // CryptoManager must be initialised before it can wrap the key; the wrapped form, not KEY,
        // is what open, getContent and setPassword receive.
        mKey = CryptoManager.getInstance().encryptAsymData(KEY); // wrapped for the device, as delivered
        // The parser is a shared singleton, so without the reset one test's spine and manifest
        // would carry over into the next.
        EpubXMLParser.getInstance().reset(); // as closing a book does
    }

    @Test
    public void opensParsesAndDecryptsTheBook() throws Exception {
        final EpubContent content = new EpubContent();
        assertEquals(ContentAbstract.SUCCESS, content.open(mContext, epub("ncx"), mKey));
        final EpubXMLParser parser = EpubXMLParser.getInstance();
        // The spine order c2 then c1 comes from the OPF's itemrefs, not from manifest order.
        assertEquals(Arrays.asList("c2", "c1"), parser.getSpine());
        // The manifest maps ids to paths under a dec directory, which keep the OPF's own folder
        // and relative href.
        assertTrue(parser.getManifest().get("c2").endsWith("/dec/OEBPS/text/dois.xhtml"));
        // The table of contents follows the NCX navPoints in order; the Um entry has no content
        // src and is still listed.
        assertEquals(Arrays.asList("Dois", "Um"), content.getTOC());
        final Chapter chapter = new Chapter(0, "c1", parser.getManifest().get("c1"), "<style/>");
        // The fourth constructor argument is inserted right after <head> in the decrypted text.
        assertEquals(CHAPTER.replace("<head>", "<head><style/>"), chapter.getContent(mKey));
        assertTrue(chapter.contains("DIA"));
        // contains ignores case ("DIA" matches "dia") but matches whole words only, so "di" does
        // not.
        assertFalse("whole words only", chapter.contains("di"));
        content.close();
        // With an empty toc attribute, the spine points at no manifest item, and the test expects
        // opening to fail with ERROR_PARSING.
        assertEquals(ContentAbstract.ERROR_PARSING, new EpubContent().open(mContext, epub(""), mKey));
    }

    @Test
    public void countsPagesAndKeepsPositions() {
        final Chapter chapter = new Chapter(3, "c4", "c4.xhtml", "");
        // Book pages 12 to 16: the start page plus five chapter pages.
        chapter.setStartPage(12);
        chapter.setTotalOfPages(5);
        chapter.goToLastPage();
        chapter.goToNextPage();
        // goToNextPage from the last page does not move past it: 12 + 5 - 1 = 16.
        assertEquals("the last page stays", 16, chapter.getCurrentBookPage());
        assertFalse(chapter.hasBookPage(chapter.getLastBookPage()));
        // Book page 13 is chapter page 13 - 12 = 1.
        chapter.setBookPageAsChapterPage(13);
        assertEquals(1, chapter.getCurrentPage());
        // A position (bookmark, last page read) is chapter + page / pages; split again as the
        // reader splits it, it must lead back to the same page.
        for (int pages = 1; pages < 12; pages++) {
            chapter.setTotalOfPages(pages);
            for (int page = 0; page < pages; page++) {
                // For example, pages 3 and page 2 give 3.666…; divideAndRemainder by ONE leaves
                // 0.666…, which must map back to page 2.
                final BigDecimal position = new BigDecimal(3 + (double) page / pages);
                chapter.setCurrentPage(position.divideAndRemainder(BigDecimal.ONE)[1].doubleValue());
                assertEquals(page, chapter.getCurrentPage());
            }
        }
    }

    @Test
    public void opensARentedBookOnlyUnderAValidAccount() throws Exception {
        // Both contexts are initialised with the test application before any book is opened.
        BookConfigContext.getInstance().init(mContext);
        BookContext.getInstance().init(mContext);
        final LocalBook book = new LocalBook();
        book.setEbookPath(epub("ncx").getPath());
        book.setPassword(mKey);
        // Acquisition type 1 is the rented case that the account state gates.
        book.setAcquisitionType(1);
        final Account.Info info = Account.getInstance().getInfo(Account.Type.LIBRARY);
        final BookFacade books = BookFacade.getInstance(Facade.getInstance());
        for (Account.State refused : new Account.State[] {Account.State.USER_CANCELED, Account.State.INVALID}) {
            info.setAccountState(refused);
            // A refused open returns the account state itself as the result's content and leaves
            // no book open.
            assertEquals(refused, books.openBook(mContext, book, "token").getContent());
            assertFalse(BookContext.getInstance().isBookOpen());
        }
        info.setAccountState(Account.State.DOWNLOADS_AVAILABLE);
        assertTrue(books.openBook(mContext, book, "token").isSuccess());
    }

    /** An EPUB as the store packs one: clear container, OPF and NCX, chapters encrypted with the key. */
    private File epub(String toc) throws Exception {
        // The name is built from toc, so the ncx and empty variants are written to separate files.
        final File file = new File(mContext.getFilesDir(), toc + ".epub");
        final ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/book.opf\""
                + " media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
        put(zip, "OEBPS/book.opf", "<package><manifest><item id=\"ncx\" href=\"toc.ncx\"/><item id=\"c1\""
                + " href=\"um.xhtml\"/><item id=\"c2\" href=\"text/dois.xhtml\"/></manifest><spine toc=\"" + toc
                + "\"><itemref idref=\"c2\"/><itemref idref=\"c1\"/></spine></package>");
        put(zip, "OEBPS/toc.ncx", "<ncx><navMap><navPoint><navLabel><text>Dois</text></navLabel><content src="
                + "\"text/dois.xhtml\"/></navPoint><navPoint><navLabel><text>Um</text></navLabel></navPoint></navMap></ncx>");
        final Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV given to the cipher is the same one written ahead of the ciphertext at 521, which
        // is how the reader finds it.
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(), "AES"), new IvParameterSpec(new byte[16]));
        // An empty text opens the entry; the IV and ciphertext are then written into it.
        put(zip, "OEBPS/um.xhtml", "");
        zip.write(new byte[16]); // the IV, then the ciphertext
        zip.write(aes.doFinal(CHAPTER.getBytes()));
        // dois.xhtml is left empty; only um.xhtml is decrypted in the tests.
        put(zip, "OEBPS/text/dois.xhtml", "");
        zip.close();
        return file;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes());
    }
}
