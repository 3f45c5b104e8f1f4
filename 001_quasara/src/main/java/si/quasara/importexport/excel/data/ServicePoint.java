/*
 * Holds one service point's name, its service area, a display color and a flag that tells a room
 * from a table, all set through setters.
 */
package si.quasara.importexport.excel.data;

/**
 * A table or room in a sheet of service points.
 */
public class ServicePoint {

    private String name;
    private String serviceArea;
    private Color color;
    /**
     * Defaults to false, so a new point counts as a table until this is set.
     */
    private boolean room;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServiceArea() {
        return serviceArea;
    }

    public void setServiceArea(String serviceArea) {
        this.serviceArea = serviceArea;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public boolean isRoom() {
        return room;
    }

    public void setRoom(boolean room) {
        this.room = room;
    }
}
