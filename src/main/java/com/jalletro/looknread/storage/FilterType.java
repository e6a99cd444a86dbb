/*
 * Lists the bookmark sort and filter options, each with a Spanish display label returned by
 * ESname.
 */
package com.jalletro.looknread.storage;

/**
 * Tipos de filtros implementados sobre marcadores.
 */
public enum FilterType {
    /**
     * Declaration order matters because the ordinal indexes FILTERABLE_FIELDS in
     * BookmarkRepositoryImpl.
     */
    ALPHABETICALLY("ALFABÉTICAMENTE"), BY_DATE("POR FECHA"),
    BY_PROGRESS("POR PROGRESO"), BY_FILE_TYPE("POR TIPO DE " +
        "ARCHIVO"), BY_DISK_SIZE("POR ESPACIO EN ALMACENAMIENTO");

    private String ESname;

    FilterType(String ESname) {
        this.ESname = ESname;
    }

    public String ESname() {
        return ESname;
    }
}
