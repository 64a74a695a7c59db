/*
 * Wraps a Profile and exposes its values. The input and output paths are read as expanded values
 * under "inputPath" and "outputPath" and cast to File, so those entries must hold File objects or
 * null, or a ClassCastException follows.
 */
package org.jallerex.richDoc.io;

import java.io.File;

import org.jallerex.utils.profile.Profile;

public class ProfileBase
    {
    protected Profile profile;

    protected ProfileBase(Profile profile)
        {
        this.profile = profile;
        }
        
    public File getOutputPath() { return (File)profile.getExpandedValue("outputPath"); }
    public File getInputPath() { return (File)profile.getExpandedValue("inputPath"); }
    public <T> T getValue(String name, T def) { return profile.getValue(name, def); }
    public Object getValue(String name) { return profile.getValue(name); }
    public Object getExpandedValue(String name) { return profile.getExpandedValue(name); };
    }
