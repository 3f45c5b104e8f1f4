/*
 * Builds commands for the RESOURCE service, always at address 0. The constructor is private, so
 * instances come only from the two factories, which encode a path string or a form id word.
 */
package si.quasara.mobile.orderman.sol.protocol.commands;

import si.quasara.mobile.orderman.sol.protocol.types.HermesService;

public class ResourceCommand extends HermesCommand {

    private ResourceCommand(int addr, HermesCommandByte command, String ... data) {
        super(HermesService.RESOURCE, addr, command, concat(data));
    }

    public static ResourceCommand setFormResourcePath(String path) {
        return new ResourceCommand(0, HermesCommandByte.SET_FORM_RESOURCE_PATH, encodeString(path));
    }

    public static ResourceCommand loadForm(int id) {
        return new ResourceCommand(0, HermesCommandByte.LOAD_FORM, encodeWord(id));
    }

}
