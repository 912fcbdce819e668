package com.obnomex.epaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.epaper.model.AdTagManager;
import com.obnomex.epaper.reader.MOLAdvertFragment;
import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfReaderActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Advert pages between the pdf pages: the asset ad_unit_ids.json names ad units before raw pages 5 and 6 (index 4, 5),
 * the stand-in ad inventory (stubs/data/ads/units.json) knows only the first.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertTest {

    @Rule
    public final StartApp.Server mServer = new StartApp.Server();

    @Test
    public void anAdvertPageIsTargetedToTheRegionAndAFailedAdLeavesNoPage() throws Exception {
        KioskTest.startKiosk();
        // Region group 102 sets the targeting; the ad text below must carry pagearea=land for it.
        BaseApp.get().regionModel().setSelectedRegionPdfGroup(App.get().getState().getPdfPlaces().findGroupById(102));
        PdfReaderActivity reader = ReaderTest.openFromKiosk(2001).get();
        ViewPager pager = reader.findViewById(R.id.pdfReaderViewPager);
        // Eight pages while both ad pages are still in the pager; the failing one is dropped
        // below.
        assertEquals(8, pager.getAdapter().getCount());

        pager.setCurrentItem(4);
        // The ad loads through the looper; without idling, its fragment and text would not be
        // there yet.
        StartApp.idle(500);
        assertEquals(4, reader.getViewPage(4).getCustomPageData());
        assertTrue(reader.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MOLAdvertFragment));
        assertTrue(StartApp.screenTexts(reader).toString(), StartApp.screenTexts(reader)
                .contains("Anzeige: Adventsmarkt am Rathausplatz\norientation=portrait\npagearea=land"));

        // the page after raw page 5 asks for the unknown unit: its page is removed
        pager.setCurrentItem(5);
        StartApp.idle(500);
        // One page fewer: raw page 5 moves up to view page 6, and view page 7 no longer exists.
        assertEquals(7, pager.getAdapter().getCount());
        assertArrayEquals(new int[]{5}, reader.getViewPage(6).getRawPageIdx());
        assertNull(reader.getViewPage(7));
        // After the removal the current page shows raw page index 4.
        assertArrayEquals(new int[]{4}, reader.getCurrRawPageIdx());

        // the ad tags come from the asset: the main JSON's adsMapping holds the region codes
        assertEquals("inlist-rectangle", AdTagManager.get().getAdTagForRessort("Sport"));
    }
}
