package com.jalnelin.geobiz.model;

/**
 * A problem-report category from the server; the spinner shows its title. Kept in Paper.
 */
public class GetCategories {
    private String id;
    private String title;

    public GetCategories(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    /**
     * This is the spinner label, so what it returns is what the user sees.
     */
    @Override
    public String toString() {
        return title;
    }
}
