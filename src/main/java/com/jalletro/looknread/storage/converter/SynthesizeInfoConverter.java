/*
 * Turns stored synthesis records into domain SynthesizeInfo objects, copying their four fields one
 * to one. The list method maps each record, in result order, through convertToDomainModel.
 */
package com.jalletro.looknread.storage.converter;

import com.jalletro.looknread.domain.model.SynthesizeInfo;
import com.jalletro.looknread.storage.model.SynthesizeInfoDb;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class SynthesizeInfoConverter {

    private SynthesizeInfoConverter() {}

    public static List<SynthesizeInfo> convertToDomainModelList(RealmResults<SynthesizeInfoDb> results) {
        List<SynthesizeInfo> list = new ArrayList<>();

        for(SynthesizeInfoDb synthesizeInfoDb: results) {
            list.add(SynthesizeInfoConverter.convertToDomainModel(synthesizeInfoDb));
        }

        return list;
    }

    /**
     * The file name is copied as stored, with none of the Uri lookup that BookmarkConverter does.
     */
    public static SynthesizeInfo convertToDomainModel(SynthesizeInfoDb synthesizeInfoDb) {
        SynthesizeInfo info = new SynthesizeInfo();

        info.setFilePath(synthesizeInfoDb.getFilePath());
        info.setFileName(synthesizeInfoDb.getFileName());
        info.setSynthId(synthesizeInfoDb.getSynthId());
        info.setText(synthesizeInfoDb.getText());

        return info;
    }

}
