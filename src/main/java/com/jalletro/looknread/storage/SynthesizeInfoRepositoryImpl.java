/*
 * Persists speech synthesis records in Realm, one per file path, each holding the file name, a
 * synth id and the text. Each method opens the default Realm instance into the realm field, runs
 * one query or transaction and closes it. Errors are logged and yield false, zero or an empty list
 * instead of propagating.
 */
package com.jalletro.looknread.storage;

import com.jalletro.looknread.MainApp;
import com.jalletro.looknread.domain.model.SynthesizeInfo;
import com.jalletro.looknread.domain.repository.SynthesizeInfoRepository;
import com.jalletro.looknread.storage.converter.SynthesizeInfoConverter;
import com.jalletro.looknread.storage.model.SynthesizeInfoDb;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementación de repositorio de información de síntesis de voz.
 */
public class SynthesizeInfoRepositoryImpl implements SynthesizeInfoRepository {

    /**
     * Holds the instance only during the current call, since every method reassigns it.
     */
    private Realm realm;
    public SynthesizeInfoRepositoryImpl() {
        MainApp.initRealm();
    }

    @Override
    public Boolean insertOrUpdate(SynthesizeInfo synthInfo) {
        Boolean result = false;
        try {
            realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            // An existing record for the path is updated in place, otherwise a new one is created,
            // so insertOrUpdate never adds a second record for the same path.
            SynthesizeInfoDb persistent = realm
                .where(SynthesizeInfoDb.class)
                .equalTo("filePath", synthInfo.getFilePath())
                .findFirst();
            if (persistent == null) {
                persistent = realm.createObject(SynthesizeInfoDb.class);
            }
            persistent.setFilePath(synthInfo.getFilePath());
            persistent.setFileName(synthInfo.getFileName());
            persistent.setSynthId(synthInfo.getSynthId());
            persistent.setText(synthInfo.getText());
            // Nothing is written until this commit; on failure the catch cancels the open
            // transaction so no partially set record remains.
            realm.commitTransaction();
            result = true;
            realm.close();
        } catch (Exception e) {
            MainApp.log(getClass().getName(), e);
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
        return result;
    }

    @Override
    public List<SynthesizeInfo> findAll() {
        List<SynthesizeInfo> synthInfos = new ArrayList<>();
        try {
            realm = Realm.getDefaultInstance();
            RealmResults<SynthesizeInfoDb> persistent = realm
                .where(SynthesizeInfoDb.class)
                .findAll();
            synthInfos = SynthesizeInfoConverter
                .convertToDomainModelList(persistent);
            realm.close();
        } catch (Exception e) {
            MainApp.log(getClass().getName(), e);
            realm.close();
        }
        return synthInfos;
    }

    @Override
    public long countAll() {
        // Stays 0 when the count fails, so callers cannot tell a failure from an empty table.
        long count = 0;
        try {
            realm = Realm.getDefaultInstance();
            count = realm
                .where(SynthesizeInfoDb.class)
                .count();
            realm.close();
        } catch (Exception e) {
            MainApp.log(getClass().getName(), e);
            realm.close();
        }
        return count;
    }

    @Override
    public boolean cleanAll() {
        realm = Realm.getDefaultInstance();
        boolean result = false;
        try {
            realm.beginTransaction();
            // Removes every record in one transaction, leaving the repository empty; the result
            // becomes true only after the commit.
            realm.delete(SynthesizeInfoDb.class);
            realm.commitTransaction();
            realm.close();
            result = true;
        } catch (Exception e) {
            MainApp.log(getClass().getName(), e);
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
        return result;
    }
}
