/*
 * Tests ReaderV1Data against a small book that writeBook builds in a temporary folder before each
 * test: two blank PNG pages and an XML meta file listing images, pages and panels. The tests check
 * three things: what the parser makes of the file, how the current page and panel indices move
 * together, and how UpdateDisplayFrame fits a panel into a display frame and moves its page with
 * it. plain() builds a second book from a folder and an image list, which has no panels.
 */
package com.pritafen.android.icomiks.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.RectF;

import com.pritafen.android.icomiks.AppTestRunner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import javax.imageio.ImageIO;

/** The rules of the native reader's book data: the .ccb meta file, page and panel indices, display frames. */
@RunWith(AppTestRunner.class)
public class ReaderV1DataTest {
    /**
     * A fresh folder for each test, deleted afterwards; JUnit creates it before writeBook runs.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private String folder;
    /**
     * Rebuilt by writeBook for every test, so mode and index changes made in one test never reach
     * another.
     */
    private ReaderV1Data ccb;

    /** Two 400x600 pages; page 1 has two panels, page 2 one panel that names no frame (the whole image). */
    @Before
    public void writeBook() throws Exception {
        // The meta file names images relative to this folder; the reader returns them as absolute
        // paths under it.
        folder = dir.getRoot().getAbsolutePath();
        for (String name : new String[] {"one.png", "two.png"})
            ImageIO.write(new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB), "png", new File(folder, name));
        File meta = new File(folder, "book.ccb");
        // Panels n1 and n2 share page one's image, one above the other, at (100, 50) and (100,
        // 300), each 300x200; the frame tests work from these numbers.
        Files.write(meta.toPath(), ("<ccb_book version=\"1.0\"><images>"
                + "<image id=\"a\" src=\"one.png\"/><image id=\"B\" src=\"two.png\"/></images>"
                + "<page-view><page id=\"P1\"><src-image src-id=\"A\"/></page><page id=\"p2\"><src-image src-id=\"b\"/></page></page-view>"
                + "<panel-view>"
                + "<panel id=\"n1\" parent-id=\"p1\"><src-image src-id=\"a\" src-left=\"100\" src-top=\"50\" src-width=\"300\" src-height=\"200\"/></panel>"
                + "<panel id=\"n2\" parent-id=\"p1\"><src-image src-id=\"a\" src-left=\"100\" src-top=\"300\" src-width=\"300\" src-height=\"200\"/></panel>"
                + "<panel id=\"n3\" parent-id=\"p2\"><src-image src-id=\"b\"/></panel>"
                + "</panel-view></ccb_book>").getBytes(StandardCharsets.UTF_8));
        ccb = new ReaderV1Data(context, meta.getAbsolutePath());
    }

    @Test
    public void readsCcbMetaFile() throws Exception {
        assertEquals("1.0", ccb.mMetafileVersionString);
        assertEquals(2, ccb.GetTotalNumberOfPages());
        assertEquals(3, ccb.GetTotalNumberOfPanels());
        assertEquals(Arrays.asList(folder + "/two.png"), ccb.GetPageResourceImageList(1));
        // The height comes from the PNG written above, not from the meta file.
        assertEquals(600, ccb.GetSrcImageInfoBySrcImageID("b").mHeight);
        // ids match without regard to case; a panel outside the list has no page
        assertEquals(0, ccb.GetParentPageIndexForPanel(1));
        assertEquals(1, ccb.GetParentPageIndexForPanel(2));
        // Index 3 is one past the last of the three panels.
        assertEquals(-1, ccb.GetParentPageIndexForPanel(3));

        ccb.SetReaderMode(1);
        // With no display frame yet, a panel's rect is its source rect in image pixels: 100 + 300
        // = 400, 50 + 200 = 250.
        assertEquals(new RectF(100, 50, 400, 250), ccb.GetPanelVisibleRect(0));
        assertEquals(new RectF(0, 0, 400, 600), ccb.GetPanelVisibleRect(2));

        ReaderV1Data missing = new ReaderV1Data(context, folder + "/none.ccb");
        // A meta file that does not exist gives an empty book, not an exception.
        assertEquals(0, missing.GetTotalNumberOfPages());

        // a page and a panel of two images each are one page and one panel
        File spread = new File(folder, "spread.ccb");
        Files.write(spread.toPath(), ("<ccb_book version=\"1.0\"><images>"
                + "<image id=\"a\" src=\"one.png\"/><image id=\"b\" src=\"two.png\"/></images>"
                + "<page-view><page id=\"p1\"><src-image src-id=\"a\"/><src-image src-id=\"b\"/></page></page-view>"
                + "<panel-view><panel id=\"n1\" parent-id=\"p1\"><src-image src-id=\"a\"/><src-image src-id=\"b\"/></panel></panel-view>"
                + "</ccb_book>").getBytes(StandardCharsets.UTF_8));
        ReaderV1Data two = new ReaderV1Data(context, spread.getAbsolutePath());
        assertEquals(1, two.GetTotalNumberOfPages());
        assertEquals(1, two.GetTotalNumberOfPanels());
        assertEquals(Arrays.asList(folder + "/one.png", folder + "/two.png"), two.GetPageResourceImageList(0));
    }

    @Test
    public void pageAndPanelIndices() {
        ccb.SetReaderMode(1);
        ccb.SetCurrentPageIndex(1);
        ccb.SetCurrentPanelIndex(1);
        // Panel 1 is n2, which lies on page 0, so setting it overrides the earlier page index of
        // 1.
        assertEquals(0, ccb.GetCurrentPageIndex());     // the page follows the panel
        assertEquals(1, ccb.NextPageIndex());           // the next panel is on the next page
        assertEquals(0, ccb.PreviousPageIndex());
        assertEquals(2, ccb.GetFirstPanelIndexOfPage(1));
        assertEquals(1, ccb.GetLastPanelIndexOfPage(0));
        assertFalse(ccb.ReachedLastPanel());
        ccb.SetCurrentPanelIndex(2);
        assertTrue(ccb.ReachedLastPanel());
        // On the last panel the next page index stays at the last page rather than running past
        // it.
        assertEquals(1, ccb.NextPageIndex());
        assertEquals(0, ccb.PreviousPageIndex());

        // page by page, on a book of plain images (no panels)
        ReaderV1Data plain = plain();
        assertEquals(0, plain.GetTotalNumberOfPanels());
        plain.SetCurrentPageIndex(1);
        assertEquals(1, plain.GetCurrentPageIndex());
        assertEquals(0, plain.PreviousPageIndex());
        assertEquals(1, plain.NextPageIndex());
        assertTrue(plain.ReachedLastPage());
        // A book without panels never reports reaching the last panel.
        assertFalse(plain.ReachedLastPanel());
        plain.SetCurrentPageIndex(0);
        assertEquals(1, plain.NextPageIndex());
        assertEquals(0, plain.PreviousPageIndex());
    }

    @Test
    public void framesFitThePanelAndMoveItsPage() {
        RectF frame = new RectF(0, 0, 200, 100);
        ccb.SetReaderMode(1);
        // The scale is min(200 / 300, 100 / 200) = 0.5, so the panel becomes 150x100 and is
        // centred at (200 - 150) / 2 = 25. Its scaled top-left (50, 25) moves to (25, 0), giving a
        // translation of (-25, -25). The 400x600 page scales to 200x300 and moves by the same
        // amount.
        ccb.UpdateDisplayFrame(frame, 0, 0);
        // 300x200 at (100, 50), halved and centred; the page's other panel keeps its place beside it
        assertEquals(new RectF(25, 0, 175, 100), ccb.GetPanelVisibleRect(0));
        assertEquals(new RectF(25, 125, 175, 225), ccb.GetPanelVisibleRect(1));
        // Panel 2 lies on the other page, so it keeps its source rect.
        assertEquals(new RectF(0, 0, 400, 600), ccb.GetPanelVisibleRect(2));
        assertEquals(new RectF(-25, -25, 175, 275), ccb.GetPageResourceImageDestinationRects(0, 0).get(0));
        assertEquals(0.5f, ccb.GetTransformScalor(), 1e-6);
        assertEquals(-25f, ccb.GetTransformTranslateX(), 1e-6);
        assertEquals(-25f, ccb.GetTransformTranslateY(), 1e-6);

        // After the first step n2's top was at 125. Both panels now move up by 125, and the
        // reported translation is that step.
        ccb.UpdateDisplayFrame(frame, 0, 1);            // the next panel, from where the last step left it
        assertEquals(new RectF(25, 0, 175, 100), ccb.GetPanelVisibleRect(1));
        assertEquals(new RectF(25, -125, 175, -25), ccb.GetPanelVisibleRect(0));
        assertEquals(-125f, ccb.GetTransformTranslateY(), 1e-6);

        ReaderV1Data plain = plain();                   // page mode fits the whole page
        // The scale is min(200 / 400, 100 / 600) = 1/6, which makes the page 200/3 wide and 100
        // tall. Centred, its left edge is (200 - 200/3) / 2 = 200/3.
        plain.UpdateDisplayFrame(frame, 1, 0);
        RectF page = plain.GetPageResourceImageDestinationRects(1, 0).get(0);
        assertEquals(200f / 3, page.left, 1e-3);
        assertEquals(400f / 3, page.right, 1e-3);
        assertEquals(100f, page.bottom, 1e-3);
    }

    private ReaderV1Data plain() {
        return new ReaderV1Data(context, folder,
                new ArrayList<>(Arrays.asList(folder + "/one.png", folder + "/two.png")));
    }
}
