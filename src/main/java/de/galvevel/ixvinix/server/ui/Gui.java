/*
 * Value holder for one downloadable client executable. It holds the OS folder it was found in, its
 * file name, its path relative to the download directory and the text of its info file. All are
 * set once here, and toString leaves out the path.
 */
package de.galvevel.ixvinix.server.ui;

/**
 * This data class holds information about a GUI executable.
 * 
 */
public class Gui {

    private String os;
    private String name;
    private String path;
    private String description;

    public Gui(String os, String name, String path, String description) {
        this.os = os;
        this.name = name;
        this.path = path;
        this.description = description;
    }

    public String getOs() {
        return os;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "Gui [os=" + os + ", name=" + name + ", description=" + description + "]";
    }
}
