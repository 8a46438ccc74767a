/*
 * Callback interfaces for asynchronous network results, each pairing a success method that
 * receives the fetched data with an argument-less Error method.
 */
package com.pritafen.android.icomiks.network;

import com.pritafen.android.icomiks.data.BookInfoEntry;

import java.util.ArrayList;

public final class NetworkCallback {

    public interface BookInfoCallback {
        void BookInfoFetched(BookInfoEntry bookInfo);
        void Error();
    }

    public interface BookListCallback {
        void BookListFetched(ArrayList<BookInfoEntry> bookList);
        void Error();
    }

    /**
     * DownloadHelper takes element 0 of the list as the cover image URL and leaves Error empty.
     */
    public interface URLListCallback {
        void URLListFetched(ArrayList<String> urlList);
        void Error();
    }

    public interface NumberQueryCallback {
        void NumberFetched(int number);
        void Error();
    }
}
