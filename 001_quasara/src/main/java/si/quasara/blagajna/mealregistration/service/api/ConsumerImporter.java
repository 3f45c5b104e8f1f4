/*
 * Imports workers deserialized from XML as persons with a customer role, all inside one Hibernate
 * transaction. init is called with the session before the loop. For each worker the importer finds
 * an existing person by registration number or creates one, then fills in names and card data. It
 * then links the payer by the worker's party code through the inherited helper and saves the
 * person.
 */
package si.quasara.blagajna.mealregistration.service.api;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.externalservices.AbstractWorkerImporter;
import si.quasara.blagajna.mealregistration.service.api.dto.Consumers;
import si.quasara.blagajna.mealregistration.service.api.dto.Worker;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.common.hibernate.HibernateUtils;

public class ConsumerImporter extends AbstractWorkerImporter {


    public int importWorkers(Consumers consumers) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            init(session);
            for (Worker worker : consumers.getWorkers()) {
                Person person = createOrUpdatePerson(worker);
                updatePayerRelationship(session, person, worker.getPartyCode());
                person.save(session);
            }
            // Commit is reached only after every worker is saved. If any worker throws, nothing is
            // committed and finally still closes the session.
            tx.commit();
        } finally {
            session.close();
        }
        // Returns the number of workers received, counted after the commit succeeds.
        return consumers.getWorkers().size();
    }

    private Person createOrUpdatePerson(Worker worker) {
        Person existingPerson = getExistingPerson(worker.getRegistrationNumber());
        boolean isNew = existingPerson == null;
        if (isNew) {
            existingPerson = new Person();
        }
        existingPerson.setFirstName(worker.getName());
        existingPerson.setLastName(worker.getSurname());
        // The display name joins first name and surname with one space, so "Ana" and "Novak" give
        // "Ana Novak".
        existingPerson.setName(worker.getName() + " " + worker.getSurname());
        existingPerson.setRegistrationNumber(worker.getRegistrationNumber());
        Customer customer = new Customer(existingPerson);
        customer.setCardNumber(worker.getCardNumber());
        // Delayed payment is enabled only when the credit text equals "da" in any letter case;
        // every other value disables it.
        customer.setDailyOfferDelayedPaymentEnabled(worker.getCredit().equalsIgnoreCase("da"));
        // The customer role is added only for a newly created person.
        if (isNew) {
            existingPerson.addRole(customer);
        }
        return existingPerson;
    }
}
