/*
 * Builds an in-memory model of a comic book: resource images with their pixel sizes, and pages and
 * panels that each hold display entries pointing at an image by index, with source and destination
 * rectangles. The model is filled either by pull-parsing an XML metafile or from a plain list of
 * image files, which gives one page per file. A reader mode (0 for pages, 1 for panels) and the
 * current page and panel indices then decide which list the navigation and rectangle getters read.
 * Panels are tied to pages only by a parent page ID, compared case-insensitively with page IDs.
 * UpdateDisplayFrame rewrites the stored rectangles in place and keeps the last transform for the
 * getters at the end.
 */
package com.pritafen.android.icomiks.data;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.pritafen.android.icomiks.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds the parsed book plus the reader's position in it; every index used by the methods below is
 * a position in one of the three public lists.
 */
public class ReaderV1Data {

	/**
	 * XML file format of the metadata archive
	 * This is the text Tags that are used in the XML Ccb Metafile parsing *
	 */
	// VERSION 1 Tag Strings
	public static String 		XML_NODE_CCB_BOOK		= "ccb_book";		// "ccb_book"
	/**
	 * An attribute of the ccb_book element, not a node; its value is kept in
	 * mMetafileVersionString. All tag and attribute names here are matched with equalsIgnoreCase,
	 * so letter case in the XML does not matter.
	 */
	public static String 		XML_NODE_CCB_VERSION 	= "version";
	
	public static String		XML_NODE_IMAGE_LIST		= "images";			// "<images>"
	public static String		XML_NODE_IMAGE			= "image";			// "<image>"
	
	public static String		XML_NODE_PANEL_LIST		= "panel-view";		// "<panel-view>"
	public static String		XML_NODE_PAGE_LIST		= "page-view";		// "<page-view>"
	public static String		XML_NODE_PANEL			= "panel";			// "<panel>"
	public static String		XML_NODE_PAGE			= "page";			// "<page>"
	
	/**
	 * Element inside a panel or page; each one becomes one ReaderImageDisplayInfo attached to the
	 * enclosing panel or page.
	 */
	public static String		XML_SRC_IMAGE			= "src-image";
	
	public static String		XML_ATTR_ID				= "id";
	public static String		XML_ATTR_SRC			= "src";			// "src" in <image src="1.jpg"> 
	public static String		XML_ATTR_PARENT_ID		= "parent-id";						
	/**
	 * src-id refers to an image's id attribute; src-left, src-top, src-width and src-height give
	 * the destination rectangle, and all four must be present for it to be used.
	 */
	public static String 		XML_ATTR_SRC_ID			= "src-id";	
	public static String 		XML_ATTR_SRC_LEFT		= "src-left";	
	public static String 		XML_ATTR_SRC_TOP		= "src-top";	
	public static String 		XML_ATTR_SRC_WIDTH		= "src-width";
	public static String 		XML_ATTR_SRC_HEIGHT		= "src-height";
	
	/**
	 * Metafile Data Elements
	 * */
	public class ResourceImage {
		/**
		 * When parsed from XML this is the image's id attribute; the file-list constructor assigns
		 * "i" plus the list position instead.
		 */
		public String		mImageID;
		/**
		 * Full path: the resource folder plus "/" plus the src attribute, or the list entry
		 * exactly as given.
		 */
		public String		mImageFileName;
		public int			mWidth;
		public int			mHeight;
		
	}
	
	public class ReaderImageDisplayInfo {
		/**
		 * mSrcImageIndex is the image's position in mResourceImageList, or -1 when no image has
		 * this ID; mOriginalSrcRect covers the whole image; mSrcImageDstRect starts as the whole
		 * image and is the destination in panel mode; mCurrentDstRect comes from the
		 * src-left/top/width/height attributes and is the destination in page mode and the visible
		 * area of a panel.
		 */
		public String	mSrcImageID;
		public int		mSrcImageIndex;
		public RectF	mCurrentDstRect;
		public Rect		mOriginalSrcRect;
		public RectF 	mSrcImageDstRect;
	}
	
	public class ReaderPanel {
		public String	mPanelID;
		/**
		 * Links this panel to the ReaderPage whose mPageID matches, ignoring case.
		 */
		public String	mParentPageID;
		public ArrayList<ReaderImageDisplayInfo> mDisplayImageList;
	}
	
	public class ReaderPage {
		public String	mPageID;
		public ArrayList<ReaderImageDisplayInfo> mDisplayImageList;
	}
	
	/**
	 * List order defines the image, panel and page indices used throughout; entries are appended
	 * in the order they appear in the source.
	 */
	public ArrayList<ResourceImage>			mResourceImageList;
	public ArrayList<ReaderPanel>			mReaderPanelList;
	public ArrayList<ReaderPage>			mReaderPageList;
	
	public String					mResourceFilePath;		// the folder that contains the image files
	public String					mMetafilePath;			// metadata file path
	public String					mMetafileVersionString;	// version attribute from the metadata file
	
	/**
	 * Only the values 0 and 1 select behaviour; any other value makes the navigation methods
	 * return 0 and the rectangle getters return empty lists.
	 */
	private int						mReaderMode;			// 0: page mode, 1: panel mode
	private int						mCurrentPageIndex		= 0;
	private int						mCurrentPanelIndex		= 0;
	
	/**
	 * Written only by UpdateDisplayFrame in panel mode; before that the floats are 0 and the
	 * matrix is null.
	 */
	private float						mLastTransformScalor;
	private float						mLastTransformTranslateX;
	private float						mLastTransformTranslateY;
	private Matrix						mLastTranformMatrix; 
	/**
	 * Contructors & LoadReaderMetadata
	 * */
	
	public ReaderV1Data()
	{
		
	}
	
	public ReaderV1Data(Context context, String metadataFile)
	{
		mMetafilePath 		= metadataFile;
		// The metafile's folder becomes the base for every image src, so image paths in the XML
		// are relative to the metafile.
		mResourceFilePath 	= new File(metadataFile).getParent();
		// Parse and I/O errors are printed, not thrown, so a failed load leaves whatever lists
		// were built, or none if the file could not be opened.
		LoadReaderDataFromMetadataFile(context, metadataFile);
	}

	public ReaderV1Data(Context context, String BookDir, ArrayList<String> resourcesList)
	{
		// Example: three files give images i0, i1, i2 and pages p0, p1, p2; no panel list is
		// created here, so GetTotalNumberOfPanels reports 0.
		mResourceFilePath 	= BookDir;
		mResourceImageList 	= new ArrayList<ResourceImage>();
		mReaderPageList 	= new ArrayList<ReaderPage>();
		
		// only the image bounds are decoded, not the pixels
		BitmapFactory.Options dBounds	= new BitmapFactory.Options();
		// One options object is reused for every file, since each decodeFile call overwrites
		// outWidth and outHeight.
		dBounds.inJustDecodeBounds	= true;
		
		for (int i = 0; i < resourcesList.size(); i++) {
			ResourceImage imgSrc 		= new ResourceImage();
			imgSrc.mImageFileName 		= resourcesList.get(i);
			imgSrc.mImageID				= "i" + i;
			
			BitmapFactory.decodeFile(imgSrc.mImageFileName, dBounds);
			imgSrc.mWidth				= dBounds.outWidth;
			imgSrc.mHeight				= dBounds.outHeight;
			mResourceImageList.add(imgSrc);
			
			ReaderPage page				= new ReaderPage();
			page.mPageID				= "p" + i;
			page.mDisplayImageList		= new ArrayList<ReaderImageDisplayInfo>();
			ReaderImageDisplayInfo imgInfo 	= new ReaderImageDisplayInfo();
			imgInfo.mSrcImageID		 		= imgSrc.mImageID;
		 	imgInfo.mSrcImageIndex	= i;
		 	// All three rectangles start at the full image bounds, e.g. an 800x1200 file gives (0,
		 	// 0, 800, 1200), so the page shows the whole image unscaled.
		 	imgInfo.mOriginalSrcRect	= new Rect( 0, 0, dBounds.outWidth, dBounds.outHeight);
		 	imgInfo.mSrcImageDstRect	= new RectF(imgInfo.mOriginalSrcRect);
		 	imgInfo.mCurrentDstRect		= new RectF(imgInfo.mOriginalSrcRect);
			page.mDisplayImageList.add(imgInfo);
			mReaderPageList.add(page);
		}
	}
	
	public void LoadReaderDataFromMetadataFile(Context context, String metadataFileName)
	{
		// Load and Create the Reader Data Structure from the given metadata file
		try (InputStream in_s = new FileInputStream(metadataFileName)) {
			XmlPullParserFactory lPullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser		 lXmlParser = lPullParserFactory.newPullParser();
	        
	        // With namespaces off, getName returns tag names as written and
	        // getAttributeValue(null, name) matches plain attribute names.
	        lXmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	        // A null encoding lets the parser detect the document's encoding itself.
	        lXmlParser.setInput(in_s, null);
	     
	        ParseXML(lXmlParser);
	        
	    } catch (XmlPullParserException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Walks the events as a small state machine: the open image, panel, page and src-image live in
	 * locals until their end tags. A src-image resolves its src-id against the images added so
	 * far, so the images list must appear before the page-view and panel-view sections.
	 */
	private void ParseXML(XmlPullParser lXmlParser) throws XmlPullParserException, IOException 
	{
		BitmapFactory.Options dBounds	= new BitmapFactory.Options();
		dBounds.inJustDecodeBounds	= true;
		
	    int 		event = lXmlParser.getEventType();
	    boolean 	parsingPanelList = false;
	    boolean 	parsingPageList = false;
	    ResourceImage 	ccb_img 			= null;
	    ReaderPanel		ccb_panel			= null;
	    ReaderPage		ccb_page			= null;
	    ReaderImageDisplayInfo ccb_src_img  = null;
		    
	    while (event != XmlPullParser.END_DOCUMENT) {
	        switch (event) {
	            case XmlPullParser.START_DOCUMENT:
	            	// The first event resets all three lists, so each parse replaces earlier data
	            	// instead of appending to it.
	            	mResourceImageList 			= new ArrayList<ResourceImage>();
	            	mReaderPageList 			= new ArrayList<ReaderPage>();
	            	mReaderPanelList 			= new ArrayList<ReaderPanel>();
	                break;
	            case XmlPullParser.START_TAG:
	                String name = lXmlParser.getName();
	                if (name.equalsIgnoreCase(ReaderV1Data.XML_NODE_CCB_BOOK)) {
	                	// First, ccb_book node
	                	mMetafileVersionString = lXmlParser.getAttributeValue(null, XML_NODE_CCB_VERSION);
	                } else if (name.equalsIgnoreCase(ReaderV1Data.XML_NODE_IMAGE_LIST)) {
	                	// ignore this node, not necessary to do anything
                	}else if (name.equalsIgnoreCase(ReaderV1Data.XML_NODE_IMAGE)) {
                		ccb_img							= new ResourceImage();
		                ccb_img.mImageID 				= lXmlParser.getAttributeValue(null, ReaderV1Data.XML_ATTR_ID);
		                // Example: a resource folder /sdcard/book and src "1.jpg" give
		                // "/sdcard/book/1.jpg".
		                ccb_img.mImageFileName 			= mResourceFilePath + "/" + lXmlParser.getAttributeValue(null, ReaderV1Data.XML_ATTR_SRC);
		                // Only the bounds are read, so the width and height are known without
		                // loading pixels.
		                BitmapFactory.decodeFile(ccb_img.mImageFileName, dBounds);
		                ccb_img.mWidth					= dBounds.outWidth;
		                ccb_img.mHeight					= dBounds.outHeight;
	                }else if (name.equalsIgnoreCase(ReaderV1Data.XML_NODE_PANEL_LIST)) {
	                	// These flags decide which list a closing src-image joins; a src-image
	                	// outside both sections is dropped at its end tag.
	                	parsingPanelList 				= true;
	                	parsingPageList					= false;
	                }else if (name.equalsIgnoreCase(ReaderV1Data.XML_NODE_PAGE_LIST)) {
	                	parsingPageList					= true;
	                	parsingPanelList 				= false;
	                }else if (name.equalsIgnoreCase(ReaderV1Data.XML_NODE_PANEL)) {
	                	ccb_panel 						= new ReaderPanel();
	                	ccb_panel.mPanelID		 		= lXmlParser.getAttributeValue(null, ReaderV1Data.XML_ATTR_ID);
	                	ccb_panel.mParentPageID			= lXmlParser.getAttributeValue(null, ReaderV1Data.XML_ATTR_PARENT_ID);
	                	ccb_panel.mDisplayImageList		= new ArrayList<ReaderImageDisplayInfo>();
                	}else if (name.equalsIgnoreCase(ReaderV1Data.XML_NODE_PAGE)) {
	                	ccb_page 						= new ReaderPage();
	                	ccb_page.mPageID		 		= lXmlParser.getAttributeValue(null, ReaderV1Data.XML_ATTR_ID);
	                	ccb_page.mDisplayImageList		= new ArrayList<ReaderImageDisplayInfo>();
                	}else if (name.equalsIgnoreCase(ReaderV1Data.XML_SRC_IMAGE)) {
	                	ccb_src_img 					= new ReaderImageDisplayInfo();
	                	ccb_src_img.mSrcImageID			= lXmlParser.getAttributeValue(null, ReaderV1Data.XML_ATTR_SRC_ID);
	                	ccb_src_img.mSrcImageIndex		= GetSrcImageIndexBySrcImageID(ccb_src_img.mSrcImageID);
	                	ResourceImage info 				= GetSrcImageInfoBySrcImageID(ccb_src_img.mSrcImageID);
	                	ccb_src_img.mOriginalSrcRect	= new Rect(0, 0, info.mWidth, info.mHeight);
	                	ccb_src_img.mSrcImageDstRect	= new RectF(ccb_src_img.mOriginalSrcRect);
	                	
	                	String slef						= lXmlParser.getAttributeValue(null, ReaderV1Data.XML_ATTR_SRC_LEFT);
	                	String stop						= lXmlParser.getAttributeValue(null, ReaderV1Data.XML_ATTR_SRC_TOP);
	                	String swidth					= lXmlParser.getAttributeValue(null, ReaderV1Data.XML_ATTR_SRC_WIDTH);
	                	String sheight					= lXmlParser.getAttributeValue(null, ReaderV1Data.XML_ATTR_SRC_HEIGHT);
	                	// If any of the four placement attributes is missing, the destination
	                	// falls back to the full image bounds.
	                	if (slef == null || stop == null || swidth == null || sheight == null) {
	                		ccb_src_img.mCurrentDstRect		= new RectF(ccb_src_img.mOriginalSrcRect);
	                	} else {
	                		ccb_src_img.mCurrentDstRect			= new RectF();
	                		ccb_src_img.mCurrentDstRect.left 	= Float.parseFloat(slef);
	                		ccb_src_img.mCurrentDstRect.top 	= Float.parseFloat(stop);
	                		// Width and height are turned into right and bottom: left 10, top 20,
	                		// width 300, height 400 give (10, 20, 310, 420).
	                		ccb_src_img.mCurrentDstRect.right 	= ccb_src_img.mCurrentDstRect.left + Float.parseFloat(swidth); 
	                		ccb_src_img.mCurrentDstRect.bottom 	= ccb_src_img.mCurrentDstRect.top + Float.parseFloat(sheight);
	                	}
	                }
	                break;
	            case XmlPullParser.TEXT:
	                break;
	            case XmlPullParser.END_TAG:
	                name = lXmlParser.getName();
	                // An image joins the list only at its end tag, so its ID becomes searchable
	                // only after the element closes.
	                if (name.equalsIgnoreCase(ReaderV1Data.XML_NODE_IMAGE) && ccb_img != null) {
	                	mResourceImageList.add(ccb_img);
	                	ccb_img = null;
	                } else if (name.equalsIgnoreCase(ReaderV1Data.XML_NODE_PANEL_LIST)){
	                	parsingPanelList = false;
	                	parsingPageList = false;
	                } else if (name.equalsIgnoreCase(ReaderV1Data.XML_NODE_PAGE_LIST)){
	                	parsingPanelList = false;
	                	parsingPageList = false;
	                } else if (name.equalsIgnoreCase(ReaderV1Data.XML_NODE_PANEL)){
	                	// Clearing the open panel means a src-image after this point is not
	                	// attached to it.
	                	ccb_panel = null;
	                } else if (name.equalsIgnoreCase(ReaderV1Data.XML_NODE_PAGE)){
	                	ccb_page = null;
	                } else if (name.equalsIgnoreCase(ReaderV1Data.XML_SRC_IMAGE)){
	                	// A panel or page is appended to its list when its first src-image closes, not
	                	// when the panel or page tag closes.
	                	if (parsingPanelList && ccb_panel != null && ccb_src_img != null)
	                	{
	                		ccb_panel.mDisplayImageList.add(ccb_src_img);
	                		if (ccb_panel.mDisplayImageList.size() == 1)
	                			mReaderPanelList.add(ccb_panel);
	                	} else if (parsingPageList && ccb_page != null && ccb_src_img != null) {
	                		ccb_page.mDisplayImageList.add(ccb_src_img);
	                		if (ccb_page.mDisplayImageList.size() == 1)
	                			mReaderPageList.add(ccb_page);
	                	}
	                }
	                break;
	        }
	        event = lXmlParser.next();
	    }
	}
	
	/**
	 * BasicFunctions
	 */
	public void SetReaderMode(int readerMode)
	{
		mReaderMode = readerMode;		
	}
	
	public int GetReaderMode()
	{
		return mReaderMode;
	}
	
	public int GetCurrentPageIndex() {
		return mCurrentPageIndex;
	}
	
	public void SetCurrentPageIndex(int pageIndex)
	{
		mCurrentPageIndex = pageIndex;
	}
	
	/**
	 * Computes the target page without changing any state. In page mode it stays at 0 on the first
	 * page. In panel mode it stays on the current page when on panel 0 or when the previous panel
	 * belongs to this page, and otherwise steps back one page. Example: panels 0 and 1 on page 0
	 * and panel 2 on page 1; at panel 2 on page 1 it returns 0.
	 */
	public int PreviousPageIndex()
	{
		int previousPageIndex = 0;
		
		if (mReaderMode == 0){
			
			if (mCurrentPageIndex == 0){
				previousPageIndex =  mCurrentPageIndex;
			}else{
				previousPageIndex =  mCurrentPageIndex - 1;
			}
			
		}else if (mReaderMode == 1){
			
			if (mCurrentPanelIndex == 0){
				previousPageIndex = mCurrentPageIndex;
			}else{
				int previousPanelIndex = mCurrentPanelIndex - 1;
				
				if ( IsPanelWithinPage(previousPanelIndex, mCurrentPageIndex) ){
					previousPageIndex = mCurrentPageIndex;
				}else{
					previousPageIndex = mCurrentPageIndex - 1;
				}
			}
		}else{
			previousPageIndex = 0;
		}
			
		return	previousPageIndex;
	}
	
	/**
	 * Mirror of PreviousPageIndex: it stays put at the last page or last panel, and in panel mode
	 * it steps forward one page only when the next panel's parent is not the current page.
	 * Example: at panel 1 on page 0 with panel 2 on page 1, it returns 1.
	 */
	public int NextPageIndex()
	{
		int nextPageIndex = 0;
		
		if (mReaderMode == 0){
			
			if (mCurrentPageIndex == mReaderPageList.size() - 1){
				nextPageIndex =  mCurrentPageIndex;
			}else{
				nextPageIndex =  mCurrentPageIndex + 1;
			}
			
		}else if (mReaderMode == 1){
			
			if (mCurrentPanelIndex == mReaderPanelList.size() - 1){
				nextPageIndex = mCurrentPageIndex;
			}else{
				int nextPanelIndex = mCurrentPanelIndex + 1;
				
				if ( IsPanelWithinPage(nextPanelIndex, mCurrentPageIndex) ){
					nextPageIndex = mCurrentPageIndex;
				}else{
					nextPageIndex = mCurrentPageIndex + 1;
				}
			}
		}else{
			nextPageIndex = 0;
		}
			
		return	nextPageIndex;
	}

	public int GetCurrentPanelIndex() {
		return mCurrentPanelIndex;
	}
	
	/**
	 * Keeps the page index in step with the panel; if the panel is out of range or its parent ID
	 * matches no page, the page index is left unchanged.
	 */
	public void SetCurrentPanelIndex(int panelIndex) {
		mCurrentPanelIndex = panelIndex;
		mCurrentPageIndex = PageIndexForPanel(panelIndex);
	}
	
	public int PageIndexForPanel(int panelIndex) {
		int pageIndex = GetParentPageIndexForPanel(panelIndex);
		
		if ( pageIndex < 0 ){
			pageIndex = mCurrentPageIndex;
		}
		
		return pageIndex;
	}
	
	public int GetTotalNumberOfPages() {
		// Null checks let these counts return 0 before any list has been built.
		return mReaderPageList == null ? 0 : mReaderPageList.size();
		}
	
	public int GetTotalNumberOfPanels() {
		return mReaderPanelList == null ? 0 : mReaderPanelList.size();
	}

	public boolean ReachedLastPage(){
		boolean reachedLastPage = false;
		
		// For an empty page list, size minus one is -1, so this is false while the index is 0.
		if (mCurrentPageIndex == mReaderPageList.size() - 1){
			reachedLastPage = true;
		}else{
			reachedLastPage = false;
		}
		
		return reachedLastPage;
	}
	
	public boolean ReachedLastPanel(){
		boolean reachedLastPanel = false;
		
		if (mCurrentPanelIndex == GetTotalNumberOfPanels() - 1){
			reachedLastPanel = true;
		}else{
			reachedLastPanel = false;
		}
		
		return reachedLastPanel;
	}

	/**
	 * PanelPageFunctions
	 */
	public int GetParentPageIndexForPanel(int panelIndex)
	{
		int pageIndex = -1;		// return -1 if the given panelIndex is out of range
		
		if (mReaderPageList == null || mReaderPanelList == null)
			return pageIndex;
		
		if (panelIndex >= 0 && panelIndex < mReaderPanelList.size()) {
			String pageID = mReaderPanelList.get(panelIndex).mParentPageID;
			for (int i = 0; i < mReaderPageList.size(); i++)
				if (mReaderPageList.get(i).mPageID.equalsIgnoreCase(pageID)) {
					pageIndex = i;
					break;
				}
		}
			
		return pageIndex;
	}
	
	/**
	 * Both indices must be valid positions, since there is no range check before ArrayList.get.
	 */
	public boolean IsPanelWithinPage(int panelIndex, int pageIndex)
	{
		boolean withinPage = false;
		
		if (mReaderPageList == null || mReaderPanelList == null)
			return false;

		ReaderPanel 	panel 	=  mReaderPanelList.get(panelIndex);
		ReaderPage		page	=  mReaderPageList.get(pageIndex);
		
		if (panel.mParentPageID.equalsIgnoreCase(page.mPageID)) {
			withinPage = true;
		}
		
		return withinPage;
	}
	
	/**
	 * If the current panel already belongs to the page, it is returned instead of the page's first
	 * panel; e.g. page 0 holding panels 0 to 3 with current panel 2 gives 2. Otherwise it scans
	 * forward for the first panel whose parent ID matches, or returns -1.
	 */
	public int GetFirstPanelIndexOfPage(int pageIndex)
	{
		if (mReaderPageList == null || mReaderPanelList == null)
			return -1;
		
		
		if (IsPanelWithinPage(mCurrentPanelIndex, pageIndex))
		{
			// the current panel is in the same page with the given page, return the mCurrentPanelIndex
			return mCurrentPanelIndex;
		}
		else
		{
			int panelIndex = -1;
			
			if (pageIndex >=0 &&  pageIndex < mReaderPageList.size())
			{
				String pageID = mReaderPageList.get(pageIndex).mPageID;
				for (int i = 0; i < mReaderPanelList.size(); i++)
				{
					String parentPageID = mReaderPanelList.get(i).mParentPageID;
					if (parentPageID.equalsIgnoreCase(pageID)) 
					{
						panelIndex = i;
						break;
					}
				}
			}
				
			return panelIndex;
		}
	}
	
	/**
	 * Same rule as GetFirstPanelIndexOfPage, except that the fallback scans from the end, so it
	 * finds the highest panel index on the page.
	 */
	public int GetLastPanelIndexOfPage(int pageIndex)
	{
		if (mReaderPageList == null || mReaderPanelList == null)
			return -1;
		
		
		if (IsPanelWithinPage(mCurrentPanelIndex, pageIndex))
		{
			// the current panel is in the same page with the given page, return the mCurrentPanelIndex
			return mCurrentPanelIndex;
		}
		else
		{
			int panelIndex = -1;
			
			if (pageIndex >=0 &&  pageIndex < mReaderPageList.size())
			{
				String pageID = mReaderPageList.get(pageIndex).mPageID;
				for (int i = mReaderPanelList.size() - 1; i >= 0; i--)
				{
					String parentPageID = mReaderPanelList.get(i).mParentPageID;
					if (parentPageID.equalsIgnoreCase(pageID)) 
					{
						panelIndex = i;
						break;
					}
				}
			}
				
			return panelIndex;
		}
	}
	
	/**
	 * Case-insensitive linear scan; with duplicate IDs the first image wins, and -1 means no
	 * match.
	 */
	public int GetSrcImageIndexBySrcImageID(String SrcImgID)
	{
		int index = -1;
		for (int i = 0; i < mResourceImageList.size(); i++) {
			if (mResourceImageList.get(i).mImageID.equalsIgnoreCase(SrcImgID)) {
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	/**
	 * Returns null when the ID is unknown.
	 */
	public ResourceImage GetSrcImageInfoBySrcImageID(String SrcImgID)
	{
		int index = GetSrcImageIndexBySrcImageID(SrcImgID);
		
		if (index >= 0) {
			return mResourceImageList.get(index);
		} else {
			return null;
		}
	}
	
	/**
	 * File names come out in the page's display order and are resolved through mSrcImageIndex, so
	 * each entry's index must point at an existing image.
	 */
	public ArrayList<String> GetPageResourceImageList(int pageIndex)
	{
		ArrayList<String> ImgFileList = new ArrayList<String>();
		ArrayList<ReaderImageDisplayInfo> list = mReaderPageList.get(pageIndex).mDisplayImageList;
		
		for (int i = 0; i < list.size(); i++) {
			int index = list.get(i).mSrcImageIndex;
			ImgFileList.add(mResourceImageList.get(index).mImageFileName);
		}
		
		return ImgFileList;
	}
	
	/**
	 * The Rect objects stored in the model go into the list directly, so changes made by the
	 * caller alter the stored data.
	 */
	public ArrayList<Rect> GetPageResourceImageSourceRects(int pageIndex, int panelIndex)
	{
		ArrayList<Rect> rectList = new ArrayList<Rect>();
		
		if (mReaderMode == 0) {
			ArrayList<ReaderImageDisplayInfo> list = mReaderPageList.get(pageIndex).mDisplayImageList;
			for (int i = 0; i < list.size(); i++) {
				ReaderImageDisplayInfo info = list.get(i);
				rectList.add(info.mOriginalSrcRect);
			}
		} else if (mReaderMode == 1) {
			ArrayList<ReaderImageDisplayInfo> list = mReaderPanelList.get(panelIndex).mDisplayImageList;
			for (int i = 0; i < list.size(); i++) {
				ReaderImageDisplayInfo info = list.get(i);
				rectList.add(info.mOriginalSrcRect);
			} 
		}	
		
		return rectList;
	}
	
	/**
	 * Page mode yields each image's mCurrentDstRect, while panel mode yields mSrcImageDstRect;
	 * both are the stored objects, not copies.
	 */
	public ArrayList<RectF> GetPageResourceImageDestinationRects(int pageIndex, int panelIndex)
	{
		ArrayList<RectF> rectList = new ArrayList<RectF>();
		
		if (mReaderMode == 0) {
			ArrayList<ReaderImageDisplayInfo> list = mReaderPageList.get(pageIndex).mDisplayImageList;
			for (int i = 0; i < list.size(); i++) {
				ReaderImageDisplayInfo info = list.get(i);
				rectList.add(info.mCurrentDstRect);
			}
		} else if (mReaderMode == 1) {
			ArrayList<ReaderImageDisplayInfo> list = mReaderPanelList.get(panelIndex).mDisplayImageList;
			for (int i = 0; i < list.size(); i++) {
				ReaderImageDisplayInfo info = list.get(i);
				rectList.add(info.mSrcImageDstRect);
			}
		} 
		
		return rectList;
	}
	
	/**
	 * Gives the panel's first image's current destination; an all-zero RectF comes back outside
	 * panel mode, for an out-of-range index, or for a panel with no images.
	 */
	public RectF GetPanelVisibleRect(int panelIndex)
	{
		if (mReaderMode == 1 && panelIndex >= 0 && panelIndex < mReaderPanelList.size()) 
		{
			ArrayList<ReaderImageDisplayInfo> imageList = mReaderPanelList.get(panelIndex).mDisplayImageList;
			if (imageList.size() > 0) {
				return imageList.get(0).mCurrentDstRect;
			}
		}
		
		return new RectF();
	}
	
	/**
	 * Collects, in list order, every panel whose parent ID equals this page's ID, ignoring case.
	 */
	public ArrayList<Integer> GetAllPanelIndexOnPage(int pageIndex)
	{
		String pageID = mReaderPageList.get(pageIndex).mPageID;
		ArrayList<Integer> 	panelList = new ArrayList<Integer>();
		
		for (int i = 0; i < mReaderPanelList.size(); i++)
		{
			if ( mReaderPanelList.get(i).mParentPageID.equalsIgnoreCase(pageID) ){
				panelList.add(i);
			}
		}
		
		return panelList;
	}
	
	/**
	 * In page mode each image's current destination is replaced by the rect
	 * Utility.ComputeFrameRect derives from it and frameRect. In panel mode only the panel's first
	 * image sets the target, and the resulting transform is applied in place to every panel on
	 * pageIndex so they keep their positions relative to each other.
	 */
	public void UpdateDisplayFrame(RectF frameRect, int pageIndex, int panelIndex)
	{
		if (mReaderMode == 0) {
			ArrayList<ReaderImageDisplayInfo> list = mReaderPageList.get(pageIndex).mDisplayImageList;
			for (int i = 0; i < list.size(); i++) {
				ReaderImageDisplayInfo info = list.get(i);
				RectF newRect = Utility.ComputeFrameRect(info.mCurrentDstRect, frameRect, 0.0f, 0.0f, 0.0f, 0.0f);
				info.mCurrentDstRect = newRect;
			}
		} else if (mReaderMode == 1) {
			ArrayList<ReaderImageDisplayInfo> list = mReaderPanelList.get(panelIndex).mDisplayImageList;
			if (list.size() > 0 ) {
				ReaderImageDisplayInfo info = list.get(0);
				RectF newRect = Utility.ComputeFrameRect(info.mCurrentDstRect, frameRect, 0.0f, 0.0f, 0.0f, 0.0f);
		        // The matrix and the stored scale and translations are all taken before the loop
		        // below maps info's own rectangles; computed afterwards, they would start from the
		        // already moved rect.
		        Matrix mat = Utility.GetAffineTransformMatrix(info.mCurrentDstRect, newRect);
		        mLastTranformMatrix = Utility.GetAffineTransformMatrix(info.mCurrentDstRect, newRect);
		        mLastTransformScalor		= Utility.GetAffineTransformScalor(info.mCurrentDstRect, newRect);
		        mLastTransformTranslateX 	= Utility.GetAffineTransformDX(info.mCurrentDstRect, newRect);
		        mLastTransformTranslateY	= Utility.GetAffineTransformDY(info.mCurrentDstRect, newRect);
		        // Panels are chosen by pageIndex, not by the page of panelIndex, so the caller
		        // must pass the page the panel belongs to.
		        ArrayList<Integer> panelIndexList = GetAllPanelIndexOnPage(pageIndex);

		        // apply the same transform to every panel on the page
		        for (int i = 0; i < panelIndexList.size(); i++) {
		        	int pI = panelIndexList.get(i);
		        	ReaderPanel pnl = mReaderPanelList.get(pI);
		        	ArrayList<ReaderImageDisplayInfo> imgList = pnl.mDisplayImageList;
		        	for (int k = 0; k < imgList.size(); k++) {
		        		// mapRect changes the RectF in place, so both stored rectangles of each
		        		// image move by the same transform.
		        		mat.mapRect(imgList.get(k).mSrcImageDstRect);
		        		mat.mapRect(imgList.get(k).mCurrentDstRect);
		        	}
		        }
			}
		}
	}

	/**
	 * These getters report the transform from the last panel-mode UpdateDisplayFrame and are not
	 * reset by page-mode updates.
	 */
	public float GetTransformScalor() {
		return mLastTransformScalor;
	}
	
	public float GetTransformTranslateX() {
		return mLastTransformTranslateX;
	}
	
	public float GetTransformTranslateY() {
		return mLastTransformTranslateY;
	}
	
	public Matrix GetTransformMatrix() {
		return mLastTranformMatrix;
	}
	
}
