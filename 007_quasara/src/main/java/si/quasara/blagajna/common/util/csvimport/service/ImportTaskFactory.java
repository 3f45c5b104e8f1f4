package si.quasara.blagajna.common.util.csvimport.service;

import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.util.csvimport.service.tasks.DomelTask;

public class ImportTaskFactory {

    public List<ImportTask> generateAllTasks() {
        ArrayList<ImportTask> tasks = new ArrayList<ImportTask>();

        // A missing property counts as disabled, so the Domel task is only added when switched on.
        boolean enabled = Configuration.getBooleanProperty("EnableDomelImporterService", false);
        if (enabled) {
            tasks.add(new DomelTask());
        }

        // Add other tasks here ...

        return tasks;
    }

}
