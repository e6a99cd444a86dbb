/*
 * Storage contract for Bookmark objects keyed by file path: lookup, insert-or-update, listing,
 * ordering by a FilterType field ascending or descending, text search and deletion.
 */
package com.jalletro.looknread.domain.repository;

import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.storage.FilterType;

import java.util.List;

public interface BookmarkRepository {

    Bookmark findByPath(final String filePath);

    Boolean insertOrUpdate(final Bookmark bookmark);

    List<Bookmark> findAll();

    List<Bookmark> filterBy(final FilterType field, final boolean asc);

    List<Bookmark> searchBy(final String search);

    Boolean delete(final String filePath);

    Boolean deleteAllPhysically();

    Boolean cleanAll();
}
