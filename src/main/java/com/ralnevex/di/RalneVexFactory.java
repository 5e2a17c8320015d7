/*
 * Declares how the plugin's services are built from the config, the two repositories and the
 * plugin, which are supplied from outside the module. The privacy, blacklist and notification
 * helpers are built first from their config sections. The event-logging use case combines them
 * with the log repository, and the three event listeners all receive that one use case. The query
 * and archive use cases are built over the repositories.
 */
package com.ralnevex.di;

import com.ralnevex.adapters.in.bukkit.listeners.ChatEventListener;
import com.ralnevex.adapters.in.bukkit.listeners.CommandEventListener;
import com.ralnevex.adapters.in.bukkit.listeners.ConnectionEventListener;
import com.ralnevex.adapters.out.notification.BukkitNotificationAdapter;
import com.ralnevex.config.RalneVexConfig;
import com.ralnevex.core.ports.in.archive.ArchiveLogsUseCase;
import com.ralnevex.core.ports.in.logging.LogEventUseCase;
import com.ralnevex.core.ports.in.query.QueryLogsUseCase;
import com.ralnevex.core.ports.out.notification.NotificationPort;
import com.ralnevex.core.ports.out.persistence.LogQueryRepository;
import com.ralnevex.core.ports.out.persistence.LogRepository;
import com.ralnevex.core.usecases.archive.ArchiveLogsUseCaseImpl;
import com.ralnevex.core.usecases.logging.LogEventUseCaseImpl;
import com.ralnevex.core.usecases.query.QueryLogsUseCaseImpl;
import com.ralnevex.domain.CommandBlacklist;
import com.ralnevex.domain.IpAnonymizer;
import com.ralnevex.domain.NotificationChecker;

import io.avaje.inject.Bean;
import io.avaje.inject.Factory;
import io.avaje.inject.InjectModule;

import org.bukkit.plugin.Plugin;

/**
 * Wires the core of the plugin. avaje-inject generates {@code RalnevexModule} from this factory;
 * the config, both repositories and the plugin are handed in by RalneVexPlugin.
 */
@Factory
@InjectModule(name = "ralnevex", requires = {
        RalneVexConfig.class, LogRepository.class, LogQueryRepository.class, Plugin.class})
public class RalneVexFactory {

    @Bean
    IpAnonymizer ipAnonymizer(RalneVexConfig config) {
        // Each helper gets only its own config section, taken when the bean is created.
        return new IpAnonymizer(config.privacy());
    }

    @Bean
    CommandBlacklist commandBlacklist(RalneVexConfig config) {
        return new CommandBlacklist(config.blacklist());
    }

    @Bean
    NotificationChecker notificationChecker(RalneVexConfig config) {
        return new NotificationChecker(config.notifications());
    }

    @Bean
    NotificationPort notificationPort(Plugin plugin, RalneVexConfig config) {
        // The adapter takes the plugin as well as the same notification settings the checker
        // reads.
        return new BukkitNotificationAdapter(plugin, config.notifications());
    }

    @Bean
    LogEventUseCase logEventUseCase(LogRepository repository, RalneVexConfig config, IpAnonymizer ipAnonymizer,
                                    CommandBlacklist blacklist, NotificationChecker checker, NotificationPort port) {
        // Ties the write path together: the repository, logging settings, anonymizer, blacklist,
        // checker and port come from the required beans or the ones declared above.
        return new LogEventUseCaseImpl(repository, config.logging(), ipAnonymizer, blacklist, checker, port);
    }

    @Bean
    QueryLogsUseCase queryLogsUseCase(LogQueryRepository repository) {
        return new QueryLogsUseCaseImpl(repository);
    }

    // Marked auto-closeable, so the archive use case is closed when the bean scope closes. It
    // works under the plugin's data folder.
    @Bean(autoCloseable = true)
    ArchiveLogsUseCase archiveLogsUseCase(LogQueryRepository queryRepository, LogRepository repository,
                                          RalneVexConfig config, Plugin plugin) {
        return new ArchiveLogsUseCaseImpl(queryRepository, repository, config.archive(),
                plugin.getDataFolder().toPath());
    }

    @Bean
    ChatEventListener chatEventListener(LogEventUseCase useCase) {
        return new ChatEventListener(useCase);
    }

    @Bean
    CommandEventListener commandEventListener(LogEventUseCase useCase) {
        return new CommandEventListener(useCase);
    }

    @Bean
    ConnectionEventListener connectionEventListener(LogEventUseCase useCase) {
        return new ConnectionEventListener(useCase);
    }
}
