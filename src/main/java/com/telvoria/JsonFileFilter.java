/*
 * Accepts file names ending in ".json", case-sensitively, so "data.JSON" is rejected.
 */
package com.telvoria;

import java.io.File;
import java.io.FilenameFilter;

/**
 * File filter that accepts .json files.
 */
public final class JsonFileFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(".json");
    }
}
