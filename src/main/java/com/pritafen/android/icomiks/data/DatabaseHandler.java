package com.pritafen.android.icomiks.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pritafen.android.icomiks.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** Database access class to retrieve data from database
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    // NOTE: Bump up DATABASE_VERSION number to explicitly upgrade database
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "iComiksDB";

    private static final String TABLE_SERIES = "Series";
    /**
     * series_id has no unique constraint; duplicates are kept out only by the HasSeriesRecord
     * check in AddSeries.
     */
    private static final String CREATE_TABLE_SERIES =
            "CREATE TABLE " + TABLE_SERIES
            + "(id INTEGER PRIMARY KEY,"
            + "series_id TEXT,"
            + "title TEXT,"
            + "subtitle TEXT,"
            + "description TEXT,"
            + "cover_path TEXT,"
            + "has_new_book INTEGER,"
            + "last_update_time TEXT)";

    private static final String TABLE_BOOKS = "Books";
    /**
     * book_id is not unique in the schema; AddBook guards it. parent_series_id links to
     * Series.series_id, and null or empty means a single book.
     */
    private static final String CREATE_TABLE_BOOKS =
            "CREATE TABLE " + TABLE_BOOKS
            + "(id INTEGER PRIMARY KEY,"
            + "book_id TEXT,"
            + "title TEXT,"
            + "subtitle TEXT,"
            + "cover_path TEXT,"
            + "description TEXT,"
            + "pricing_model INTEGER,"
            + "download_time TEXT,"
            + "has_been_opened INTEGER,"
            + "language TEXT,"
            + "last_page INTEGER,"
            + "last_panel INTEGER,"
            + "file_path TEXT,"
            + "decompress_password TEXT,"
            + "reader_mode INTEGER,"
            + "parent_series_id TEXT,"
            + "issue_number_in_parent_series INTEGER)";

    // app context
    Context mContext;

    public DatabaseHandler(Context context) {
        // Opening with a higher DATABASE_VERSION than the stored one triggers onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // create series table
        db.execSQL(CREATE_TABLE_SERIES);
        // create book table
        db.execSQL(CREATE_TABLE_BOOKS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade from version 1 drops and recreates the tables, losing all series, books and
        // bookmarks. An upgrade from any later version leaves the tables untouched.
        if(oldVersion==1) {
            // No upgrade, just drop all and re-create
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERIES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKS);

            // re-initialize
            onCreate(db);
        }
    }

    /** Series record existence test
     * @param series_id string series id
     * @return true if there's a record matches the series id
     */
    public boolean HasSeriesRecord(String series_id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_SERIES, new String[] { "series_id" },
                "series_id=?", new String[] {series_id}, null, null, null, null);

        boolean found = (cursor != null && cursor.getCount()>0);

        db.close();

        return found;
    }

    /** Book record existence test
     * @param book_id string book id
     * @return true if there's a record matches the book id
     */
    public boolean HasBookRecord(String book_id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_BOOKS, new String[] { "book_id" },
                "book_id=?", new String[] {book_id}, null, null, null, null);

        boolean found = (cursor != null && cursor.getCount()>0);

        db.close();

        return found;
    }

    /** Add local series record
     * @param series book info set
     */
    public void AddSeries(BookInfoEntry series) {
        // An existing series id is skipped, not updated. Optional fields left out stay NULL.
        if(series==null || HasSeriesRecord(series.GetSeriesID()) )
            return;

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("series_id", series.GetSeriesID());
        values.put("title", series.GetSeriesTitle());

        if(series.getSeriesSubtitle()!=null)
            values.put("subtitle", series.getSeriesSubtitle());

        if(series.getSeriesDescription()!=null)
            values.put("description", series.getSeriesDescription());

        if(series.GetSeriesLocalCoverFileName()!=null)
            values.put("cover_path", series.GetSeriesLocalCoverFileName());

        // A new series starts flagged as having a new book.
        values.put("has_new_book", 1);

        values.put("last_update_time", Utility.GetCurrentDateTimeString());

        // insert new series record
        db.insert(TABLE_SERIES, null, values);

        // close db
        db.close();
    }

    /** Get a Series record
     * @param series_id string id of series
     * @return query result as BookInfoEntry object, or null if not found
     */
    public BookInfoEntry GetSeriesRecord(String series_id) {
        BookInfoEntry entry = null;

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT * FROM " + TABLE_SERIES + " WHERE series_id=?;";

        Cursor cursor = series_id != null ? db.rawQuery(query, new String[]{series_id}) : null;

        if(cursor==null || cursor.getCount()==0)
            return entry;

        cursor.moveToFirst();

        // create object from current cursor
        entry = new BookInfoEntry(cursor);

        // close db
        db.close();

        return entry;
    }

    /** Update series data in database
     * @param series_id string id of series
     */
    public void UpdateSeriesForNewBook(String series_id) {
        // Only existing series are updated; no row is created for an unknown id.
        if(!HasSeriesRecord(series_id))
            return;

        SQLiteDatabase db = this.getReadableDatabase();

        String query =
                "UPDATE " + TABLE_SERIES
                        + " SET has_new_book=1"
                        + ",last_update_time='" + Utility.GetCurrentDateTimeString() + "'"
                        + " WHERE series_id=?;";

        db.execSQL(query, new Object[]{series_id});

        // close db
        db.close();
    }

    /** Delete series record and its local cover file
     * @param series_id string id of series
     */
    public void DeleteSeriesRecord(String series_id) {
        // Fetched first so the cover file name is known before the row is removed.
        BookInfoEntry series = GetSeriesRecord(series_id);

        if (series==null) {
            return;
        }

        // delete cover file
        if (!Utility.isStringEmpty(series.GetSeriesLocalCoverFileName())) {
            File coverDir = Utility.GetCoverDirectory(mContext);

            File coverFile = new File(coverDir,
                    series.GetSeriesLocalCoverFileName());

            // File.delete returns false on a missing file without throwing, and the record is
            // still deleted.
            coverFile.delete();
        }

        // delete table record
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_SERIES, "series_id = ?", new String[]{series_id});

        // close db
        db.close();
    }

    /**
     * A series with books is emptied book by book. DeleteBook removes the series row and cover
     * once its last book is gone, so the row is deleted directly only when no books reference it.
     * A null id finds nothing and deletes nothing.
     */
    public void DeleteSeries(String series_id) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Check sub-book table
        String query = "SELECT * FROM " + TABLE_BOOKS + " WHERE parent_series_id=?;";

        Cursor cursor = series_id != null ? db.rawQuery(query, new String[]{series_id}) : null;

        if (cursor != null && cursor.getCount() > 0) {
            // delete all sub-books
            cursor.moveToFirst();

            do {
                String bk_id = cursor.getString(
                        cursor.getColumnIndex("book_id"));

                DeleteBook(bk_id);
            } while (cursor.moveToNext());
        } else {
            // Already empty
            // delete series table record
            DeleteSeriesRecord(series_id);
        }

        // close db
        db.close();
    }

    /** Get the last book's cover as series cover
     * @param series series record
     * @return local cover file path of the last book in the series,
     * or null if the series already has a cover or no book
     */
    public String GetLastBookCoverAsSeriesCover(BookInfoEntry series) {
        String coverPath = null;

        // Only a series with an id and no cover of its own gets a derived cover; all others get
        // null.
        if (series==null
                || !Utility.isStringEmpty(series.GetSeriesLocalCoverFileName())
                || Utility.isStringEmpty(series.GetSeriesID())) {
            return coverPath;
        }

        // Get all the sub-books from current series
        ArrayList<BookInfoEntry> bookList = GetSeriesLocalBooks(series.GetSeriesID());

        if (bookList.size()>0) {
            // The list is sorted by ascending issue number, so this is the highest issue. With
            // issues 1, 2 and 5, the cover of issue 5 is used.
            BookInfoEntry lastBook = bookList.get(bookList.size()-1);

            coverPath = lastBook.GetBookLocalCoverFilePath();
        }

        return coverPath;
    }

    /** Get all series records
     * @return ArrayList<BookInfoEntry> of all the fetched records
     */
    public ArrayList<BookInfoEntry> GetAllSeries() {
        ArrayList<BookInfoEntry> seriesList = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_SERIES;

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst() && cursor.getCount()>0) {
            do {
                // retrieve record from each row
                BookInfoEntry series = new BookInfoEntry(cursor);

                // add single series to list
                seriesList.add(series);
            } while (cursor.moveToNext());
        }

        // update covers using the last book's cover
        for(int i=0; i<seriesList.size(); i++) {
            // This receives null for a series that has its own cover or no books.
            seriesList.get(i)
                    .SetLocalSeriesCoverPath(
                        GetLastBookCoverAsSeriesCover(seriesList.get(i)));
        }

        // close db
        db.close();

        // return series list
        return seriesList;
    }

    /** Add local book record
     * @param book book info set
     */
    public void AddBook(BookInfoEntry book) {
        // An existing book id is skipped, not updated.
        if(book==null || HasBookRecord(book.getBookID()) )
            return;

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("book_id", book.getBookID());
        values.put("title", book.getBookTitle());

        if(book.getBookSubtitle()!=null)
            values.put("subtitle", book.getBookSubtitle());

        if(book.getBookDescription()!=null)
            values.put("description", book.getBookDescription());

        if(book.GetBookLocalCoverFilePath()!=null)
            values.put("cover_path", book.GetBookLocalCoverFilePath());

        values.put("download_time", Utility.GetCurrentDateTimeString());

        values.put("has_been_opened", book.GetBookHasBeenOpened() ? 1 : 0);

        values.put("language", book.GetLanguageCode());

        values.put("last_page", book.GetLastPage());

        values.put("last_panel", book.GetLastPanel());

        values.put("decompress_password", book.GetBookLocalDecompressPassword());

        values.put("file_path", book.GetBookLocalFilePath());

        values.put("reader_mode", book.GetReaderMode());

        // This decides whether the book is listed by GetSingleBooks or GetSeriesLocalBooks.
        values.put("parent_series_id", book.GetParentSeriesID());

        values.put("issue_number_in_parent_series", book.GetBookIssueNumber());

        // insert new book record
        db.insert(TABLE_BOOKS, null, values);

        // close db
        db.close();
    }

    /** Get a given book database record
     * @param book_id string book id
     * @return BookInfoEntry
     */
    public BookInfoEntry GetBookRecord(String book_id) {
        BookInfoEntry entry = null;

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT * FROM " + TABLE_BOOKS + " WHERE book_id=?;";

        Cursor cursor = book_id != null ? db.rawQuery(query, new String[]{book_id}) : null;

        if(cursor!=null && cursor.getCount()>0) {
            cursor.moveToFirst();

            // create object for current cursor
            entry = new BookInfoEntry(cursor);
            // close db
            db.close();
        }

        return entry;
    }

    /** Delete a book record
     * @param book_id book id string
     */
    public void DeleteBook(String book_id) {
        if (Utility.isStringEmpty(book_id)) {
            return;
        }

        // get book record
        BookInfoEntry book = GetBookRecord(book_id);

        if (book==null) {
            return;
        }

        // Read before the row is deleted; the empty-series check below needs it.
        String parent_series_id = book.GetParentSeriesID();

        // delete cover file
        if (book.GetBookLocalCoverFilePath()!=null) {
            File coverDir = Utility.GetCoverDirectory(mContext);

            File coverFile = new File(coverDir,
                    book.GetBookLocalCoverFilePath());

            coverFile.delete();
        }

        // delete local book file
        if (book.GetBookLocalFilePath()!=null) {
            File fileDir = Utility.GetFileDirectory(mContext);

            File localFile = new File(fileDir,
                    book.GetBookLocalFilePath());

            localFile.delete();
        }

        // delete database record
        SQLiteDatabase db = this.getWritableDatabase();

        // Deleted before the count below, so the book being removed is not counted.
        db.delete(TABLE_BOOKS, "book_id = ?", new String[]{book_id});

        if (!Utility.isStringEmpty(parent_series_id)) {
            // Try to delete sub-series if empty
            // count number of record under this series
            String query = "SELECT * FROM " + TABLE_BOOKS + " WHERE parent_series_id=?;";

            Cursor cursor = db.rawQuery(query, new String[]{parent_series_id});

            // Removing a series' last book also removes the series row and its cover file.
            if(cursor.getCount()==0) {
                // Empty series. delete
                DeleteSeriesRecord(parent_series_id);
            }
        }

        // close db
        db.close();
    }

    /** Get all single books from local storage
     * @return BookInfoEntry array list containing local books
     */
    public ArrayList<BookInfoEntry> GetSingleBooks() {
        ArrayList<BookInfoEntry> bookList = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_BOOKS
                + " WHERE parent_series_id IS null OR "
                + "parent_series_id='';";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst() && cursor.getCount()>0) {
            do {
                // retrieve record from each row
                BookInfoEntry book = new BookInfoEntry(cursor);

                // add book to list
                bookList.add(book);
            } while (cursor.moveToNext());
        }

        // close db
        db.close();

        // sort the result set in reverse download sequence
        Collections.sort(bookList, new Comparator<BookInfoEntry>() {
            @Override
            public int compare(BookInfoEntry o1, BookInfoEntry o2) {
                // Negated string comparison sorts by download_time text in descending order.
                return o1.GetDownloadTime().compareTo(o2.GetDownloadTime())*(-1);
            }
        });

        // return current book list
        return bookList;
    }

    /** Get all books of a series from local storage
     * @param series_id use the given series id as search keyword
     * @return BookInfoEntry array list contains local books of a series
     */
    public ArrayList<BookInfoEntry> GetSeriesLocalBooks(String series_id) {
        ArrayList<BookInfoEntry> bookList = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_BOOKS
                + " WHERE parent_series_id=?;";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = series_id != null ? db.rawQuery(selectQuery, new String[]{series_id}) : null;

        // looping through all rows and adding to list
        if (cursor != null && cursor.moveToFirst() && cursor.getCount()>0) {
            do {
                // retrieve record from each row
                BookInfoEntry book = new BookInfoEntry(cursor);

                // add book to list
                bookList.add(book);
            } while (cursor.moveToNext());
        }

        // close db
        db.close();

        // sort the result set in book issue number sequence
        Collections.sort(bookList, new Comparator<BookInfoEntry>() {
            @Override
            public int compare(BookInfoEntry o1, BookInfoEntry o2) {
                // Ascending issue number: 3, 1, 2 becomes 1, 2, 3. Collections.sort is stable, so
                // equal issues keep query order.
                return o1.GetBookIssueNumber() - o2.GetBookIssueNumber();
            }
        });

        // return current book list
        return bookList;
    }

    /** Save current reader progress
     * @param book_id book id string
     * @param readerMode reader mode
     * @param lastPage current page index
     * @param lastPanel current panel index
     */
    public void SaveReaderBookmark(String book_id, int readerMode, int lastPage, int lastPanel) {
        // A book id with no row updates nothing and reports nothing.
        String query = "UPDATE " + TABLE_BOOKS
                + " SET reader_mode=" + Integer.toString(readerMode)
                + ",last_page=" + Integer.toString(lastPage)
                + ",last_panel=" + Integer.toString(lastPanel)
                + " WHERE book_id=?;";

        // Failures are logged and swallowed, so callers get no signal that the bookmark was not
        // saved.
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            db.execSQL(query, new Object[]{book_id});

            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
