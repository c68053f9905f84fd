/*
 * Declares the bookmark data operations as a Kotlin-style coroutine interface: each write takes a
 * Continuation and returns an Object, which may be a suspension marker, while reads return Flows
 * of lists that callers collect for ongoing updates.
 */
package com.ixsanex.app.data.db;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import java.util.List;

import kotlin.Unit;

public interface BookmarkDao {
    Object delete(long id, Continuation<? super Unit> continuation);

    Object insert(BookmarkEntity bookmarkEntity, Continuation<? super Long> continuation);

    Flow<List<BookmarkEntity>> observeAll();

    Flow<List<String>> observeCategories();

    Flow<List<BookmarkEntity>> observeHomePinned();

    Object updateCategory(long id, String category, Continuation<? super Unit> continuation);

    Object updateHomeLabel(long id, String homeLabel, Continuation<? super Unit> continuation);

    Object updateHomePinned(long id, boolean homePinned, Continuation<? super Unit> continuation);
}
