/*
 * Filters ECR management events, brings the persisted ManagementEventsStore in line with them, and
 * answers queries about what is pending. handleEvents sorts each incoming event into delete or add
 * by isRelevant and applies both in one Hibernate transaction. The query methods read the store
 * directly. getUpgradeEventHighestPriority needs a pending upgrade event, so callers check
 * hasPendingUpgradeEvent first.
 */
package si.quasara.blagajna.common.cashregister.inframanagement.handler;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.cashregister.inframanagement.ManagementEventsStore;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.cloud.service.infra.ecr.v1.EcrAction;
import si.quasara.cloud.service.infra.ecr.v1.EcrActionPriority;
import si.quasara.cloud.service.infra.ecr.v1.EcrConstraints;
import si.quasara.cloud.service.infra.ecr.v1.EcrType;
import si.quasara.cloud.service.infra.ecr.v1.ManagementEvent;
import si.quasara.common.Version;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class ManagementEventsHandler {

    public static final Logger LOG = Logger.getLogger(ManagementEventsHandler.class);

    private static ManagementEventsHandler instance;

    private ManagementEventsHandler() {
    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public synchronized static ManagementEventsHandler getInstance() {
        if (instance == null) {
            instance = new ManagementEventsHandler();
        }
        return instance;
    }

    public void handleEvents(List<ManagementEvent> events) {
        // An empty batch returns before a session is opened, leaving the store untouched.
        if (events.isEmpty()) {
            return;
        }

        ManagementEventsStore store = ManagementEventsStore.getInstance();
        Session session = HibernateUtils.createSession();
        try {
            session.beginTransaction();

            // Events that fail isRelevant are passed to deleteEvents. Only events that pass
            // isRelevant are then passed to addEvents within the same transaction.
            List<ManagementEvent> managementEventsList = events
                    .stream()
                    .filter(managementEvent -> !isRelevant(managementEvent))
                    .collect(Collectors.toList());
            store.deleteEvents(managementEventsList, session);

            store.addEvents(events.stream().filter(this::isRelevant).collect(Collectors.toList()), session);
            // Commit runs only when both store calls succeed. Any exception is logged and not
            // rethrown, the transaction stays uncommitted, and finally still closes the session.
            session.getTransaction().commit();
        } catch (Exception e) {
            LOG.error("Error while handling management events", e);
        } finally {
            session.close();
        }
    }

    /**
     * Rejects cancelled events and events for any ECR type other than ADVANTIK. A non-empty
     * tax-number set must contain the default party's tax number, with each listed value first
     * passed through StringUtils.extractDigits. A non-empty version set must contain
     * Application.VERSION. Empty sets or null constraints add no restriction, so an uncancelled
     * ADVANTIK event without constraints passes.
     */
    private boolean isRelevant(ManagementEvent managementEvent) {
        if (managementEvent.isCancelled()) {
            return false;
        }
        if (managementEvent.getEcrType() != EcrType.ADVANTIK) {
            return false;
        }
        EcrConstraints constraints = managementEvent.getConstraints();
        if (constraints != null) {
            Set<String> includedTaxNumbers = constraints.getIncludedLegalEntityTaxNumbers()
                    .stream()
                    .map(StringUtils::extractDigits)
                    .collect(Collectors.toSet());
            if (!includedTaxNumbers.isEmpty() && !includedTaxNumbers.contains(String.valueOf(Party.defaultParty().getTaxNumber()))) {
                return false;
            }
            Set<String> includedVersions = constraints.getIncludedVersions();
            if (!includedVersions.isEmpty()) {
                // Each string is parsed into a Version, so matching depends on Version equality
                // rather than on the exact string text.
                Set<Version> versions = includedVersions.stream().map(Version::new).collect(Collectors.toSet());
                if (!versions.contains(Application.VERSION)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean hasPendingEvents() {
        return !ManagementEventsStore.getInstance().isEmpty();
    }

    /**
     * Returns false at once on an empty store, before scanning events for an UPGRADE action.
     */
    public boolean hasPendingUpgradeEvent() {
        return hasPendingEvents() && ManagementEventsStore.getInstance().getEvents()
                .stream()
                .anyMatch(managementEvent -> managementEvent.getAction() == EcrAction.UPGRADE);
    }

    public boolean hasPendingRestartEvent() {
        return hasPendingEvents() && ManagementEventsStore.getInstance().getEvents()
                .stream()
                .anyMatch(managementEvent -> managementEvent.getAction() == EcrAction.RESTART);
    }

    /**
     * Ranks LOW < MEDIUM < HIGH < CRITICAL and keeps the highest seen among UPGRADE events,
     * starting from LOW. For priorities MEDIUM, CRITICAL, HIGH the value goes LOW to MEDIUM, then
     * to CRITICAL, and HIGH is skipped because the value is already CRITICAL. LOW events never
     * change it.
     */
    public EcrActionPriority getUpgradeEventHighestPriority() {
        if (hasPendingUpgradeEvent()) {
            // AtomicReference gives the forEach lambda a mutable holder, since a plain local
            // variable cannot be reassigned inside a lambda.
            AtomicReference<EcrActionPriority> highestPriority = new AtomicReference<>(EcrActionPriority.LOW);
            ManagementEventsStore.getInstance().getEvents()
                    .stream()
                    .filter(managementEvent -> managementEvent.getAction() == EcrAction.UPGRADE)
                    .forEach(managementEvent -> {
                        switch (managementEvent.getPriority()) {
                            case MEDIUM:
                                if (highestPriority.get() == EcrActionPriority.LOW) {
                                    highestPriority.set(EcrActionPriority.MEDIUM);
                                }
                                break;
                            case HIGH:
                                if (highestPriority.get() != EcrActionPriority.CRITICAL) {
                                    highestPriority.set(EcrActionPriority.HIGH);
                                }
                                break;
                            case CRITICAL:
                                highestPriority.set(EcrActionPriority.CRITICAL);
                                break;
                        }
                    });
            return highestPriority.get();
        }
        // Reached only when the store holds no pending upgrade event.
        throw new IllegalStateException("Upgrade event not found");
    }

    public void clearAllUpgradeEvents() {
        LOG.info("Clearing all upgrade events");
        ManagementEventsStore.getInstance().removeAllUpgradeEvents();
    }
}
