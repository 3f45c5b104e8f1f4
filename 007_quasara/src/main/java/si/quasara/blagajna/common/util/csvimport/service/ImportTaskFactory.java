package si.quasara.blagajna.common.util.csvimport.service;

import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.util.csvimport.service.tasks.DomelTask;
import si.quasara.blagajna.common.workstation.data.Workstation;

public class ImportTaskFactory {

    public List<ImportTask> generateAllTasks() {
        ArrayList<ImportTask> tasks = new ArrayList<ImportTask>();

        // The conf file's EnableDomelImporterService is moved into this workstation setting.
        boolean enabled = Workstation.currentWorkstation().getEnableWorkerImporterService();
        if (enabled) {
            tasks.add(new DomelTask());
        }

        // Add other tasks here ...

        return tasks;
    }

}
