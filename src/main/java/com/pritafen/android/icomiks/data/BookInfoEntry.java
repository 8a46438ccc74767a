/*
 * Holds the metadata for one comic book or series, along with reading state such as the last page,
 * last panel and reader mode. An entry can be built from a local database row through a Cursor,
 * from a web JSON object, or as a copy of another entry. The constructors set the InfoType from
 * which id the source carries. Later, updateSeriesInfo or updateBookInfo merge JSON details into
 * an entry whose id is already set, but only when the ids match. Cover paths are kept as names and
 * are turned into full paths against the cover directory from Utility when asked for.
 */
package com.pritafen.android.icomiks.data;

import android.content.Context;
import android.database.Cursor;

import com.pritafen.android.icomiks.Utility;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BookInfoEntry{

	/**
	 * The no-argument constructor sets TYPE_UNKNOWN. The Cursor constructor picks one of the LOCAL
	 * values and the JSON constructor one of the WEB values; SetEntryInfoType can override either.
	 */
	static public enum InfoType {
		TYPE_UNKNOWN,
		WEB_SERIES,
		WEB_BOOK,
		LOCAL_SERIES,
		LOCAL_BOOK
	};

	private InfoType mInfoType;

	// These params might be null:
	private String mSeriesID;
	private String mBookID;

	private String mSeriesTitle;
	private String mSeriesSubtitle;
	private String mSeriesDescription;

	private String mBookTitle;
	private String mBookSubtitle;
	/**
	 * Shared by series and book entries: both updateSeriesInfo and updateBookInfo write
	 * ascii_title here. It starts as an empty string rather than null.
	 */
	private String mBookASCIITitle;
	private String mBookDescription;
	
	/**
	 * Set only from the show_banner key in the JSON constructor, or copied from another entry.
	 */
	private boolean mHasBanner;

	private String mSeriesBannerImageUrl;
	private String mSeriesThumbnailUrl;
	private String mBookThumbnailUrl;

	/**
	 * Holds a bare file name or relative path. GetSeriesLocalCoverPath joins it to the cover
	 * directory.
	 */
	private String mLocalSeriesCoverPath;
	private boolean mLocalSeriesHasNewBooks;
	private Date mLocalSeriesLastUpdateTime;

	private String mBookLocalCoverFilePath;
	private String mBookLocalFilePath;

	private String mBookLocalDecompressPassword;
	/**
	 * No constructor reads it from a source, so it stays 0 unless SetBookPricingModel is called or
	 * it is copied from another entry.
	 */
	private int mBookPricingModel;
	private Date mBookDownloadTime;
	private boolean mBookHasBeenOpened;
	private String mLanguage;
	/**
	 * Each constructor resets the reading position to page 0, panel 0 and reader mode 1 before any
	 * source value replaces them.
	 */
	private int mLastPage;
	private int mLastPanel;
	private int mReaderMode;

	private String mParentSeriesID;
	private int mIssueNumberInParentSeries;

	/**
	 * UI selection state. The copy constructor does not carry it over, so a copy always starts
	 * unselected.
	 */
	private boolean mSelectedForAction = false;
	
	
	public void SetEntryInfoType(InfoType t)
	{
		mInfoType = t;
	}

	public InfoType GetEntryInfoType()
	{
		return mInfoType;
	}


	public BookInfoEntry()
	{
		mSeriesID = null;
		mBookID = null;
		mBookTitle = null;
		mBookSubtitle = null;
		mBookASCIITitle = "";
		mBookDescription = null;
		mHasBanner = false;
		mLastPage = 0;
		mLastPanel = 0;
		mReaderMode = 1;
		mSelectedForAction = false;
		mInfoType = InfoType.TYPE_UNKNOWN;
		mSeriesID = null;
		mBookID = null;
	}

	/**
	 * Builds a local entry from the current row of a database cursor. The caller must position the
	 * cursor on a row first.
	 */
	public BookInfoEntry(Cursor c)
	{
		mSeriesID = null;
		mBookID = null;
		mBookTitle = null;
		mBookSubtitle = null;
		mBookASCIITitle = "";
		mBookDescription = null;
		mHasBanner = false;
		mLastPage = 0;
		mLastPanel = 0;
		mReaderMode = 1;
		mSelectedForAction = false;

		// With a null cursor only the defaults above are set.
		if ( c == null ) {
			return;
		}

		// The presence of a book_id column, not its value, decides between book and series.
		// getColumnIndex returns -1 when the query did not select that column.
		if ( c.getColumnIndex("book_id") >= 0 ) {
			mInfoType = InfoType.LOCAL_BOOK;
			// Assume Book
			assert ( c.getColumnIndex("book_id") >= 0 ): "FATAL ERROR: no book id";
			setBookID(c.getString(c.getColumnIndex("book_id")));
			// The title column is read without a presence check, so a query must always select it;
			// the series branch below does the same. The later columns are each read only if
			// present, otherwise the field keeps its default or stays null.
			setBookTitle(c.getString(c.getColumnIndex("title")));
			if ( c.getColumnIndex("subtitle") >= 0 ) {
				setBookSubtitle(c.getString(c.getColumnIndex("subtitle")));
			}
			if ( c.getColumnIndex("description") >= 0 ) {
				setBookDescription(c.getString(c.getColumnIndex("description")));
			}
			if ( c.getColumnIndex("cover_path") >= 0 ) {
				SetBookLocalCoverFilePath(c.getString(c.getColumnIndex("cover_path")));
			}
			if ( c.getColumnIndex("download_time") >= 0 ) {
				SetDownloadTimeString(c.getString(c.getColumnIndex("download_time")));
			}
			if ( c.getColumnIndex("has_been_opened") >= 0 ) {
				int has_open_int = c.getInt(c.getColumnIndex("has_been_opened"));
				// Stored as an integer: any value above 0 counts as opened, so 1 gives true and 0
				// gives false.
				mBookHasBeenOpened = ( has_open_int > 0 );
			}
			if ( c.getColumnIndex("language") >= 0 ) {
				SetLanguageCode(c.getString(c.getColumnIndex("language")));
			}
			if ( c.getColumnIndex("last_page") >= 0 ) {
				SetLastPage(c.getInt(c.getColumnIndex("last_page")));
			}
			if ( c.getColumnIndex("last_panel") >= 0 ) {
				SetLastPanel(c.getInt(c.getColumnIndex("last_panel")));
			}
			if ( c.getColumnIndex("decompress_password") >= 0 ) {
				SetBookLocalDecompressPassword(c.getString(c.getColumnIndex("decompress_password")));
			}
			if ( c.getColumnIndex("file_path") >= 0 ) {
				SetBookLocalFilePath(c.getString(c.getColumnIndex("file_path")));
			}
			if ( c.getColumnIndex("reader_mode") >= 0 ) {
				SetReaderMode(c.getInt(c.getColumnIndex("reader_mode")));
			}
			if ( c.getColumnIndex("parent_series_id") >= 0 ) {
				SetParentSeriesID(c.getString(c.getColumnIndex("parent_series_id")));
			}
			if ( c.getColumnIndex("issue_number_in_parent_series") >= 0 ) {
				SetBookIssueNumber(c.getInt(c.getColumnIndex("issue_number_in_parent_series")));
			}
		}
		else { // series
			// A row without a book_id column is read as a series, keyed by series_id.
			mInfoType = InfoType.LOCAL_SERIES;
			assert ( c.getColumnIndex("series_id") >= 0 ): "FATAL ERROR: no series id";
			SetSeriesID(c.getString(c.getColumnIndex("series_id")));
			SetSeriesTitle(c.getString(c.getColumnIndex("title")));
			if ( c.getColumnIndex("subtitle") >= 0 ) {
				setSeriesSubtitle(c.getString(c.getColumnIndex("subtitle")));
			}
			if ( c.getColumnIndex("cover_path") >= 0 ) {
				SetLocalSeriesCoverPath(c.getString(c.getColumnIndex("cover_path")));
			}
			if ( c.getColumnIndex("description") >= 0 ) {
				setSeriesDescription(c.getString(c.getColumnIndex("description")));
			}
			if ( c.getColumnIndex("has_new_book") >= 0 ) {
				int has_new_book_int = c.getInt(c.getColumnIndex("has_new_book"));
				// Same integer-to-boolean rule as has_been_opened: 2 or 1 gives true, 0 gives
				// false.
				mLocalSeriesHasNewBooks = (has_new_book_int > 0);
			}
			if ( c.getColumnIndex("last_update_time") >= 0 ) {
				String series_last_update_datetime_str = c.getString(c.getColumnIndex("last_update_time"));
				// Parsing of the stored text is left to Utility, the same parser
				// SetLocalSeriesUpdateTime uses.
				mLocalSeriesLastUpdateTime = Utility.GetDateTimeFromString(series_last_update_datetime_str);
			}
		}

	}

	/**
	 * Copies every field of b except the selection flag. Strings are immutable, but the two Date
	 * fields end up as the same objects in both entries, so changing one of them in place changes
	 * both.
	 */
	public BookInfoEntry(BookInfoEntry b)
	{
		mSeriesID = null;
		mBookID = null;
		mBookTitle = null;
		mBookSubtitle = null;
		mBookASCIITitle = "";
		mBookDescription = null;
		mHasBanner = false;
		mLastPage = 0;
		mLastPanel = 0;
		mReaderMode = 1;
		mSelectedForAction = false;
		mInfoType = b.mInfoType;
		mSeriesID = b.mSeriesID;
		mBookID = b.mBookID;
		mSeriesTitle = b.mSeriesTitle;
		mSeriesSubtitle = b.mSeriesSubtitle;
		mSeriesDescription = b.mSeriesDescription;
		mBookTitle = b.mBookTitle;
		mBookSubtitle = b.mBookSubtitle;
		mBookASCIITitle = b.mBookASCIITitle;
		mBookDescription = b.mBookDescription;
		mHasBanner = b.mHasBanner;
		mSeriesBannerImageUrl = b.mSeriesBannerImageUrl;
		mSeriesThumbnailUrl = b.mSeriesThumbnailUrl;
		mBookThumbnailUrl = b.mBookThumbnailUrl;
		mLocalSeriesCoverPath = b.mLocalSeriesCoverPath;
		mLocalSeriesHasNewBooks = b.mLocalSeriesHasNewBooks;
		mLocalSeriesLastUpdateTime = b.mLocalSeriesLastUpdateTime;
		mBookLocalCoverFilePath = b.mBookLocalCoverFilePath;
		mBookLocalFilePath = b.mBookLocalFilePath;
		mBookLocalDecompressPassword = b.mBookLocalDecompressPassword;
		mBookPricingModel = b.mBookPricingModel;
		mBookDownloadTime = b.mBookDownloadTime;
		mBookHasBeenOpened = b.mBookHasBeenOpened;
		mLanguage = b.mLanguage;
		mLastPage = b.mLastPage;
		mLastPanel = b.mLastPanel;
		mReaderMode = b.mReaderMode;
		mParentSeriesID = b.mParentSeriesID;
		mIssueNumberInParentSeries = b.mIssueNumberInParentSeries;
	}


	
	/**
	 * Reads only series_id, book_id and show_banner. Titles, subtitles and descriptions arrive
	 * later through updateSeriesInfo or updateBookInfo on the same entry.
	 */
	public BookInfoEntry(JSONObject jobj)
	{
		mSeriesID = null;
		mBookID = null;
		mBookTitle = null;
		mBookSubtitle = null;
		mBookASCIITitle = "";
		mBookDescription = null;
		mHasBanner = false;
		mLastPage = 0;
		mLastPanel = 0;
		mReaderMode = 1;
		mSelectedForAction = false;
		try {
			if ( jobj.has("series_id") ) {
				if ( Utility.isStringEmpty( mSeriesID )) {
					mInfoType = InfoType.WEB_SERIES;
					String s = jobj.getString("series_id");
					if ( !Utility.isStringEmpty(s) ) {
						// The literal text "null" is skipped like an empty id, so the id field
						// stays null while the type is already set to WEB_SERIES.
						if ( !s.equals("null") ) {
							SetSeriesID(s);
						}
					}
				}
			}
			// Checked after series_id, so an object holding both keys ends as WEB_BOOK with both
			// ids set.
			if ( jobj.has("book_id") ) {
				if ( Utility.isStringEmpty( mBookID )) {
					mInfoType = InfoType.WEB_BOOK;
					String s = jobj.getString("book_id");
					if ( !Utility.isStringEmpty(s) ) {
						if ( !s.equals("null") ) {
							setBookID(s);
						}
					}
				}

			}

			if ( jobj.has("show_banner") ) {
				int b = jobj.getInt("show_banner");
				// Any positive integer turns the banner on; 0 or a negative value turns it off.
				if ( b > 0 ) {
					mHasBanner = true;
				}
				else {
					mHasBanner = false;
				}
			}
		} catch (JSONException e) {
			// A JSONException, for example from a non-numeric show_banner, stops parsing. Whatever
			// was set before it is kept.
			e.printStackTrace();
		}

	}
	
	
	public void SetSeriesID ( String sID )
	{
		mSeriesID = sID;
	}

	public String GetSeriesID ( )
	{
		return mSeriesID;
	}

	public void SetSeriesTitle ( String seriesTitle )
	{
		mSeriesTitle = seriesTitle;
	}

	public String GetSeriesTitle ( )
	{
		return mSeriesTitle;
	}


	public void setSeriesSubtitle ( String sSubtitle )
	{
		mSeriesSubtitle = sSubtitle;
	}

	public String getSeriesSubtitle ( )
	{
		return mSeriesSubtitle;
	}


	public void setSeriesDescription ( String sDesc )
	{
		mSeriesDescription = sDesc;
	}

	public String getSeriesDescription ( )
	{
		return mSeriesDescription;
	}


	public boolean hasBanner() {
		return mHasBanner;
	}


	public void setASCIITitle ( String title )
	{
		mBookASCIITitle = title;
	}

	public String getASCIITitle ( )
	{
		return mBookASCIITitle;
	}
	

	public void setBookID ( String bID )
	{
		mBookID = bID;
	}

	public String getBookID ( )
	{
		return mBookID;
	}

	public void setBookTitle ( String bookTitle )
	{
		mBookTitle = bookTitle;
	}

	public String getBookTitle ( )
	{
		return mBookTitle;
	}


	public void setBookSubtitle ( String sSubtitle )
	{
		mBookSubtitle = sSubtitle;
	}

	public String getBookSubtitle ( )
	{
		return mBookSubtitle;
	}


	/**
	 * Joins the title and subtitle with one space. For example, title "Volume 1" and subtitle
	 * "Dawn" give "Volume 1 Dawn". With an empty subtitle only the title is returned.
	 */
	public String getBookCombinedTitle ( )
	{
		String sCombinedTitle = mBookTitle;
		if ( !Utility.isStringEmpty(mBookSubtitle)) {
			sCombinedTitle += " "+ mBookSubtitle;
		}
		return sCombinedTitle;
	}



	public void setBookDescription ( String sDesc )
	{
		mBookDescription = sDesc;
	}

	public String getBookDescription ( )
	{
		return mBookDescription;
	}



	public boolean hasSeriesID()
	{
		return !Utility.isStringEmpty(mSeriesID);
	}

	/**
	 * Requires both the id and the title, so an entry built from JSON alone answers false until
	 * updateSeriesInfo supplies a title.
	 */
	public boolean hasSeriesInfo()
	{
		if ( Utility.isStringEmpty(mSeriesID) || Utility.isStringEmpty(mSeriesTitle) ) {
			return false;
		}
		else {
			return true;
		}
	}



	public boolean hasBookID()
	{
		return !Utility.isStringEmpty(mBookID);
	}

	/**
	 * Like hasSeriesInfo, but for the book: a web book only counts once updateBookInfo has filled
	 * its title.
	 */
	public boolean hasBookInfo()
	{
		if ( Utility.isStringEmpty(mBookID) || Utility.isStringEmpty(mBookTitle) ) {
			return false;
		}
		else {
			return true;
		}
	}



	/**
	 * Flips the selection flag, so two calls in a row leave it unchanged.
	 */
	public void ToggleSelectionMode()
	{
		mSelectedForAction = ! mSelectedForAction;
	}

	public void SetSelectedForAction(boolean selected)
	{
		mSelectedForAction = selected;
	}

	public boolean IsSelectedForAction()
	{
		return mSelectedForAction;
	}
	
	
	public void setSeriesThumbnailUrl(String url)
	{
		mSeriesThumbnailUrl = url;
	}

	public String getSeriesThumbnailUrl()
	{
		return mSeriesThumbnailUrl;
	}

	public void SetSeriesBannerImageUrl(String url)
	{
		mSeriesBannerImageUrl = url;
	}

	public String GetSeriesBannerImageUrl()
	{
		return mSeriesBannerImageUrl;
	}

	public void setBookThumbnailUrl(String url)
	{
		mBookThumbnailUrl = url;
	}

	public String getBookThumbnailUrl()
	{
		return mBookThumbnailUrl;
	}


	public void SetLocalSeriesCoverPath(String coverPath)
	{
		mLocalSeriesCoverPath = coverPath;
	}

	/**
	 * Returns the stored name as it is, without the cover directory that GetSeriesLocalCoverPath
	 * adds.
	 */
	public String GetSeriesLocalCoverFileName(){
		return mLocalSeriesCoverPath;
	}

	/**
	 * Resolves the stored cover name against Utility's cover directory. For example, a name
	 * "s12.jpg" becomes the absolute path of "s12.jpg" inside that directory. Returns null when no
	 * cover name was set.
	 */
	public String GetSeriesLocalCoverPath( Context context )
	{
		File outputDir = Utility.GetCoverDirectory( context );
		if ( mLocalSeriesCoverPath == null ) {
			return null;
		}
		File outputFile = new File(outputDir, mLocalSeriesCoverPath);
		return outputFile.getAbsolutePath();
	}

	public void SetLocalSeriesHasNewBooks ( boolean hasNewBooks )
	{
		mLocalSeriesHasNewBooks = hasNewBooks;
	}

	public boolean GetLocalSeriesHasNewBooks()
	{
		return mLocalSeriesHasNewBooks;
	}

	/**
	 * Takes the same text format that GetLocalSeriesUpdateDatetimeString produces, since both go
	 * through Utility.
	 */
	public void SetLocalSeriesUpdateTime ( String dateStr )
	{
		mLocalSeriesLastUpdateTime = Utility.GetDateTimeFromString( dateStr );
	}

	public String GetLocalSeriesUpdateDatetimeString ( )
	{
		return Utility.GetDateTimeStringFromDate(mLocalSeriesLastUpdateTime);
	}

	public void SetBookLocalCoverFilePath ( String path )
	{
		mBookLocalCoverFilePath = path;
	}

	public String GetBookLocalCoverFilePath ( )
	{
		return mBookLocalCoverFilePath;
	}

	/**
	 * Works the same way as GetSeriesLocalCoverPath, but uses the book's cover name.
	 */
	public String GetBookLocalCoverPath( Context context )
	{
		File outputDir = Utility.GetCoverDirectory( context );
		String retStr;
		if ( mBookLocalCoverFilePath == null ) {
			retStr =  null;
		}
		else {
			File outputFile = new File(outputDir, mBookLocalCoverFilePath);
			retStr = outputFile.getAbsolutePath();
		}
		return retStr;
	}

	public void SetBookLocalFilePath ( String file_path )
	{
		mBookLocalFilePath = file_path;
	}

	public String GetBookLocalFilePath ( )
	{
		return mBookLocalFilePath;
	}

	public void SetBookLocalDecompressPassword ( String dcomp_pwd )
	{
		mBookLocalDecompressPassword = dcomp_pwd;
	}

	public String GetBookLocalDecompressPassword ( )
	{
		return mBookLocalDecompressPassword;
	}

	public void SetBookPricingModel ( int model_ind )
	{
		mBookPricingModel = model_ind;
	}

	public int GetBookPricingModel ( )
	{
		return mBookPricingModel;
	}

	/**
	 * Parses with the same Utility routine as the series update time. GetDownloadTimeString
	 * formats the value back.
	 */
	public void SetDownloadTimeString ( String download_time_str )
	{
		mBookDownloadTime = Utility.GetDateTimeFromString( download_time_str );
	}

	public Date GetDownloadTime ( )
	{
		return mBookDownloadTime;
	}
	public String GetDownloadTimeString ( )
	{
		return Utility.GetDateTimeStringFromDate(mBookDownloadTime);
	}

	public void SetBookHasBeenOpened ( boolean opened )
	{
		mBookHasBeenOpened = opened;
	}

	public boolean GetBookHasBeenOpened ( )
	{
		return mBookHasBeenOpened;
	}

	public void SetLanguageCode ( String lang_code )
	{
		mLanguage = lang_code;
	}

	public String GetLanguageCode ( )
	{
		return mLanguage;
	}

	public void SetLastPage ( int last_page )
	{
		this.mLastPage = last_page;
	}

	public int GetLastPage ( )
	{
		return mLastPage;
	}

	public void SetLastPanel ( int last_panel )
	{
		this.mLastPanel = last_panel;
	}

	public int GetLastPanel ( )
	{
		return mLastPanel;
	}


	public void SetReaderMode ( int reader_mode )
	{
		mReaderMode = reader_mode;
	}

	public int GetReaderMode ( )
	{
		return mReaderMode;
	}




	public void SetParentSeriesID ( String parent_series_id )
	{
		mParentSeriesID = parent_series_id;
	}

	public String GetParentSeriesID ( )
	{
		return mParentSeriesID;
	}

	public void SetBookIssueNumber ( int issue_num )
	{
		mIssueNumberInParentSeries = issue_num;
	}

	public int GetBookIssueNumber ( )
	{
		return mIssueNumberInParentSeries;
	}


	/**
	 * Merges series details from a JSON object into this entry. It acts only when this entry
	 * already has a series id and the object's series_id is equal to it. Keys that are absent
	 * leave the matching fields untouched.
	 */
	public void updateSeriesInfo(JSONObject jobj) {
		try {
			if ( !Utility.isStringEmpty(mSeriesID) && jobj.has("series_id")) {
				String sID = jobj.getString("series_id");
				assert ( !Utility.isStringEmpty(sID) ): "ERROR: series_id is empty";
				// A JSON object for a different series is ignored without error.
				if ( sID.equals( mSeriesID )) {
					if ( jobj.has("title")) {
						SetSeriesTitle( Utility.stringUTF8(jobj.getString("title")));
					}
					if ( jobj.has("subtitle")) {
						setSeriesSubtitle( Utility.stringUTF8(jobj.getString("subtitle")));
					}
					if ( jobj.has("ascii_title")) {
						setASCIITitle( jobj.getString("ascii_title"));
					}
					if ( jobj.has("description")) {
						// The description is converted to UTF-8 and then percent-unescaped, while
						// ascii_title above is stored exactly as received.
						setSeriesDescription(Utility.DecodePercentEscapedString(Utility.stringUTF8(jobj.getString("description"))));
					}
				}

			}

		} catch (JSONException e) {
			// A JSONException stops the merge; fields already updated before it keep their new
			// values.
			e.printStackTrace();
		}
	}


	/**
	 * The book counterpart of updateSeriesInfo: it matches on book_id and fills the book fields.
	 * The ascii title goes into the same field the series update writes.
	 */
	public void updateBookInfo(JSONObject jobj) {
		try {
			if ( !Utility.isStringEmpty(mBookID) && jobj.has("book_id")) {
				String bID = jobj.getString("book_id");
				assert ( !Utility.isStringEmpty(bID) ): "ERROR: book_id is empty";
				if ( bID.equals( mBookID )) {
					if ( jobj.has("title")) {
						setBookTitle(Utility.stringUTF8(jobj.getString("title")));
					}
					if ( jobj.has("subtitle")) {
						setBookSubtitle(Utility.stringUTF8(jobj.getString("subtitle")));
					}
					if ( jobj.has("ascii_title")) {
						setASCIITitle(jobj.getString("ascii_title"));
					}
					if ( jobj.has("description")) {
						// As in updateSeriesInfo, the description is percent-unescaped after the
						// UTF-8 conversion, but the title and subtitle are not.
						setBookDescription(Utility.DecodePercentEscapedString(Utility.stringUTF8(jobj.getString("description"))));
					}
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
