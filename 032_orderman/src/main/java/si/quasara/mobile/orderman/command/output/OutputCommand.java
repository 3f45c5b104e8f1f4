package si.quasara.mobile.orderman.command.output;

import java.util.Collections;
import java.util.List;

/**
 * A command for one orderman: a type plus a text argument. By default the whole argument goes out
 * as one datagram.
 */
public class OutputCommand {
    
    public OutputCommandType outputCommandType;
    public int ordermanID;
    protected StringBuilder arg = new StringBuilder();
    private String description;
    
    public OutputCommand(Integer orderman, OutputCommandType commandType) {
        // Unboxing means a null orderman throws NullPointerException.
        this.ordermanID = orderman;
        this.outputCommandType = commandType;
    }
    
    public OutputCommand(Integer orderman, OutputCommandType commandType, String arg) {
        this(orderman, commandType);
        this.arg.append(arg);
    }
    
    public String getArg() {
        return arg.toString();
    }
    
    public List<String> getEscapes() {
        return Collections.singletonList(getArg());
    }

    public void addText(String arg) {
        this.arg.append(arg);
    }

    /**
     * The index must lie between 0 and the current length, or StringBuilder throws
     * StringIndexOutOfBoundsException.
     */
    public void insertText(int index, String text) {
        arg.insert(index, text);
    }

    /**
     * Objekta sta ista po outputCommandType + arg.
     * @param command
     * @return true, če sta ukaza enaka
     */
    public boolean isEqual(OutputCommand command) {
        // Equality ignores ordermanID and description, so the same command for two ordermen
        // compares equal. A null command throws NullPointerException.
        if (outputCommandType != command.outputCommandType) {
            return false;
        }
        if (getArg().length() != command.getArg().length()) {
            return false;
        }
        return getArg().equals(command.getArg());
    }
    
    /**
     * Vrne seznam (lahko ima samo 1 element) stringov (datagramov).
     * @return seznam datagramov
     */
    public List<String> getDatagrams() {
        return Collections.singletonList(getArg());
    }

    @Override
    public String toString() {
        return "OutputCommand:" + outputCommandType.toString() + " ordermanID:" + ordermanID
                + " arg:" + getArg();
    }

    /**
     * Neobvezen opis ozadja nastanka ukaza.
     * @return opis
     */
    public String getDescription() {
        return description;
    }

    /**
     * Vpiše zaznamek, ki povezuje poreklo ukaza.
     * @param description
     */
    public void setDescription(String description) {
        this.description = description;
    }


}
