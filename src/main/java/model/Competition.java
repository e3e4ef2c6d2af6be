/*
 * Holds six strings for one competition, all set once by the constructor and read through getters.
 */
package model;

/**
 * One competition of the promotions feed.
 */
public class Competition {

    private final String id;
    private final String title;
    private final String details;
    private final String typeDescription;
    private final String imageLocation;
    private final String description;

    /**
     * All six parameters are strings, so swapping two of them compiles without error; the order is
     * id, title, details, type description, image location, description.
     */
    public Competition(String id, String title, String details, String typeDescription, String imageLocation, String description) {
        this.id = id;
        this.title = title;
        this.details = details;
        this.typeDescription = typeDescription;
        this.imageLocation = imageLocation;
        this.description = description;
    }

    public String getTitle() { return title; }

    public String getDetails() { return details; }

    public String getTypeDescription() { return typeDescription; }

    public String getImageLocation() { return imageLocation; }

    public String getDescription() { return description; }
}
