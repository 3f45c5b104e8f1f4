/*
 * Builds the import tasks for the current workstation: the Domel worker import is added only when
 * that workstation enables the worker importer service; otherwise the list is empty.
 */
package si.quasara.blagajna.common.util.csvimport.service;

import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.util.csvimport.service.tasks.DomelTask;
import si.quasara.blagajna.common.workstation.data.Workstation;

public class ImportTaskFactory {

    public List<ImportTask> generateAllTasks() {
        List<ImportTask> result = new ArrayList<>();
        if (Workstation.currentWorkstation().getEnableWorkerImporterService()) {
            result.add(new DomelTask());
        }

        return result;
    }

}
