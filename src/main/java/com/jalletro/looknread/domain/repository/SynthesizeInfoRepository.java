/*
 * Storage contract for SynthesizeInfo records: insert-or-update, list, count and clear all.
 */
package com.jalletro.looknread.domain.repository;

import com.jalletro.looknread.domain.model.SynthesizeInfo;

import java.util.List;

public interface SynthesizeInfoRepository {

    Boolean insertOrUpdate(SynthesizeInfo synthInfo);

    List<SynthesizeInfo> findAll();

    long countAll();

    boolean cleanAll();
}
