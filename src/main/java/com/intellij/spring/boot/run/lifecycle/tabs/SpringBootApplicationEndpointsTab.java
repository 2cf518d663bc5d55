/*
 * Binds an EndpointTab to the run console as an extra tab for one Spring Boot process, and tracks
 * the application info that the lifecycle manager holds for that tab's process handler. The
 * constructor starts a background actuator-availability check, then attaches a ready-state
 * listener that renders check failures with clickable fixes. If the info is not registered yet, it
 * waits for it through an InfoListener. The toolbar puts a refresh action before the tab's own
 * actions. Sibling tabs found through the content manager share loading messages and the
 * add-actuator-starter flow, and dispose detaches the listeners.
 */
package com.intellij.spring.boot.run.lifecycle.tabs;

import com.intellij.buildsystem.model.unified.UnifiedDependency;
import com.intellij.diagnostic.logging.AdditionalTabComponent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.spring.boot.SpringBootApiBundle;
import com.intellij.spring.boot.library.SpringBootLibraryUtil;
import com.intellij.spring.boot.run.SpringBootRunBundle;
import com.intellij.spring.boot.run.lifecycle.LifecycleException;
import com.intellij.spring.boot.run.lifecycle.LiveProperty;
import com.intellij.spring.boot.run.lifecycle.SpringBootApplicationInfo;
import com.intellij.spring.boot.run.lifecycle.SpringBootApplicationLifecycleManager;
import com.intellij.spring.boot.run.lifecycle.SpringBootRunConfigurationFix;
import com.intellij.spring.boot.run.statistics.SpringBootRunUsageTriggerCollector;
import com.intellij.spring.boot.starters.SpringBootStarterManager;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.content.ContentManager;
import com.intellij.util.ArrayUtil;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.containers.ContainerUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SpringBootApplicationEndpointsTab extends AdditionalTabComponent {

  /**
   * Wrapped endpoint view; its process handler and project drive every lookup in this class.
   */
  private final EndpointTab<?> myTab;
  /**
   * Created once in the constructor and attached to whichever info object is found for the
   * handler, so dispose can detach the same instance.
   */
  private final LiveProperty.LivePropertyListener myReadyStateListener;
  /**
   * Set only when the info was missing at construction; otherwise it stays null and dispose skips
   * it.
   */
  private SpringBootApplicationLifecycleManager.InfoListener myInfoListener;
  /**
   * Source of sibling tabs for getTabs; null until setContentManager is called.
   */
  private ContentManager myContentManager;
  /**
   * Written by the background availability check and read by other tabs through getDisabledTabs.
   */
  private boolean myDisabled;

  public SpringBootApplicationEndpointsTab(@NotNull EndpointTab<?> tab) {
    super(new BorderLayout());
    myTab = tab;
    add(tab.getComponent(), BorderLayout.CENTER);
    // Ties the wrapped tab's lifetime to this component, so disposing this tab also disposes it.
    Disposer.register(this, tab);
    // The check is submitted asynchronously, so it may finish after the constructor has returned.
    checkAvailability();
    myReadyStateListener = new LiveProperty.LivePropertyListener() {

      // Value changes are not rendered here; this listener only reports a failed ready check.
      @Override
      public void propertyChanged() {}

      @Override
      public void computationFailed(@NotNull Exception e) {
        myTab.showMessage(statusText -> {
          String message = e.getLocalizedMessage();
          // A null message gives zero lines, and a message such as "a\nb" gives two appended
          // lines.
          @NlsSafe String[] messages = message == null ? ArrayUtil.EMPTY_STRING_ARRAY : message.split("\n");
          statusText.appendText(SpringBootRunBundle.message("spring.boot.application.endpoints.application.ready.check.failed"));
          for (@NlsSafe var line : messages) {
            statusText.appendLine(line);
          }
          // A LifecycleException with fixes shows each fix as a link, and the return skips the
          // generic details hint.
          if (e instanceof LifecycleException) {
            List<SpringBootRunConfigurationFix> fixes = ((LifecycleException)e).getFixes();
            if (!fixes.isEmpty()) {
              for (SpringBootRunConfigurationFix fix : fixes) {
                statusText.appendLine(fix.getText(), SimpleTextAttributes.LINK_ATTRIBUTES, getFixListener(fix));
              }
              return;
            }
          }
          // The details hint appears only for a missing or single-line message; for example, a
          // null message gives length 0 and gets the hint.
          if (messages.length <= 1) {
            statusText.appendLine(SpringBootRunBundle.message("spring.boot.application.endpoints.application.ready.check.details"));
          }
        });
      }
    };
    // When the info already exists, subscribe right away; the else branch defers this until the
    // manager reports it.
    SpringBootApplicationInfo info = getInfo();
    if (info != null) {
      info.getReadyState().addPropertyListener(myReadyStateListener);
      myTab.initPropertyListeners(info);
    }
    else {
      // application info is not available yet, wait until it is registered for our process
      myInfoListener = new SpringBootApplicationLifecycleManager.InfoListener() {
        @Override
        public void infoAdded(@NotNull ProcessHandler handler, @NotNull SpringBootApplicationInfo info) {
          // The manager reports info for every process, so only events for this tab's handler are
          // handled.
          if (myTab.getProcessHandler().equals(handler)) {
            info.getReadyState().addPropertyListener(myReadyStateListener);
            myTab.initPropertyListeners(info);
          }
        }

        @Override
        public void infoRemoved(@NotNull ProcessHandler handler, @NotNull SpringBootApplicationInfo info) {
          if (myTab.getProcessHandler().equals(handler)) {
            // The listener unregisters itself once its process's info is gone; dispose may call
            // removeInfoListener again with the same object.
            SpringBootApplicationLifecycleManager.getInstance(myTab.getProject()).removeInfoListener(this);
            myTab.infoRemoved();
          }
        }
      };
      SpringBootApplicationLifecycleManager.getInstance(myTab.getProject()).addInfoListener(myInfoListener);
    }
  }

  /**
   * Builds the link action for one fix. With getShowLoading, every sibling tab shows loading after
   * apply. With getRequireRestart, the rerun listener fires after the fix has been applied.
   */
  private @NotNull ActionListener getFixListener(SpringBootRunConfigurationFix fix) {
    Runnable fixRunnable = fix.getShowLoading() ?
                           () -> {
                             fix.apply();
                             for (SpringBootApplicationEndpointsTab tab : getTabs()) {
                               tab.myTab.showLoading(null);
                             }
                           } :
                           fix::apply;
    ActionListener listener;
    if (fix.getRequireRestart()) {
      // Created when the link is built, not on click, and bound to this tab's component.
      ActionListener rerunListener = new RerunActionListener(myTab.getComponent());
      listener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          fixRunnable.run();
          rerunListener.actionPerformed(e);
        }
      };
    }
    else {
      listener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          fixRunnable.run();
        }
      };
    }
    return listener;
  }

  @Override
  public JComponent getPreferredFocusableComponent() {
    return myTab.getComponent();
  }

  @Override
  public @NotNull ActionGroup getToolbarActions() {

    // inject refresh action first
    DefaultActionGroup actionGroup = new DefaultActionGroup();
    // Refresh action: it either recomputes the ready state or delegates to the tab's own refresh.
    actionGroup.add(new AnAction() {
      @Override
      public void update(@NotNull AnActionEvent e) {
        Presentation presentation = e.getPresentation();
        presentation.setText(SpringBootRunBundle.messagePointer("spring.boot.application.endpoints.refresh.action.name"));
        presentation.setDescription(SpringBootRunBundle.messagePointer("spring.boot.application.endpoints.refresh.action.description"));
        presentation.setIcon(AllIcons.Actions.Refresh);
        SpringBootApplicationInfo info = getInfo();
        // Enabled only when the info exists and the ready state is not known to be false; a null
        // or true value lets the tab decide.
        if (info != null && !Boolean.FALSE.equals(info.getReadyState().getValue())) {
          myTab.updateRefreshAction(e, info);
        }
        else {
          presentation.setEnabled(false);
        }
      }

      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        SpringBootApplicationInfo info = getInfo();
        // A null ready state means it was never computed, so it is computed now and every sibling
        // tab shows loading. Any other value triggers the tab's refresh.
        if (info != null && info.getReadyState().getValue() == null) {
          info.getReadyState().compute();
          for (SpringBootApplicationEndpointsTab tab : getTabs()) {
            tab.myTab.showLoading(null);
          }
        }
        else {
          myTab.refresh();
        }
      }

      @Override
      public @NotNull ActionUpdateThread getActionUpdateThread() {
        // update and actionPerformed run on the EDT, where they touch the tab's Swing component.
        return ActionUpdateThread.EDT;
      }
    });
    actionGroup.addSeparator();
    actionGroup.addAll(EndpointTab.getToolbarAction(myTab));
    return actionGroup;
  }

  @Override
  public @Nullable JComponent getSearchComponent() {
    return null;
  }

  @Override
  public @NotNull String getToolbarPlace() {
    return "unknown";
  }

  @Override
  public @Nullable JComponent getToolbarContextComponent() {
    return myTab.getComponent();
  }

  @Override
  public boolean isContentBuiltIn() {
    return false;
  }

  @Override
  public @NotNull String getTabTitle() {
    return myTab.getTitle();
  }

  @Override
  public void dispose() {
    // Non-null only if the constructor had to wait for the info.
    if (myInfoListener != null) {
      SpringBootApplicationLifecycleManager.getInstance(myTab.getProject()).removeInfoListener(myInfoListener);
    }
    // The info is looked up again, so the listener is removed from whatever the manager holds for
    // the handler now.
    SpringBootApplicationInfo info = getInfo();
    if (info != null) {
      info.getReadyState().removePropertyListener(myReadyStateListener);
    }
  }

  @Nullable
  private SpringBootApplicationInfo getInfo() {
    Project project = myTab.getProject();
    // A disposed project yields null, which callers treat the same as info not yet available.
    if (project.isDisposed()) return null;
    SpringBootApplicationLifecycleManager manager = SpringBootApplicationLifecycleManager.getInstance(project);
    return manager.getSpringBootApplicationInfo(myTab.getProcessHandler());
  }

  @Override
  public void setContentManager(@Nullable ContentManager contentManager) {
    // getTabs reads this field, so sibling lookups return an empty list until it is set.
    myContentManager = contentManager;
  }

  @Override
  public void setSelected() {
    // Records the endpoint class in usage statistics each time the tab is selected.
    SpringBootRunUsageTriggerCollector.logActuatorTabSelected(myTab.getProject(), myTab.getEndpoint().getClass());
  }

  /**
   * Runs in a non-blocking read action in smart mode and expires with this tab, so the module's
   * libraries can be inspected off the EDT.
   */
  private void checkAvailability() {
    ReadAction
      .nonBlocking(() -> {
        boolean actuatorsEnabled = SpringBootLibraryUtil.hasActuators(myTab.getRunConfiguration().getModule());
        myDisabled = !myTab.checkAvailability(actuatorsEnabled);
        // A message is shown only when actuators are absent and the tab reports itself
        // unavailable. If actuators are present, or the tab works without them, nothing is shown.
        if (actuatorsEnabled || !myDisabled) return null;
        myTab.showMessage(text -> {
          text.appendText(SpringBootApiBundle.message("spring.boot.application.endpoints.error.actuator.starter.disabled"));
          // Without a starter manager the hint is plain text; otherwise it becomes a link that
          // adds the dependency.
          if (myTab.getStarterManager() == null) {
            text.appendLine(SpringBootApiBundle.message("spring.boot.application.endpoints.error.actuator.starter.add.dependency"));
          }
          else {
            text.appendSecondaryText(SpringBootApiBundle.message("spring.boot.application.endpoints.error.actuator.starter.add.dependency"),
                                     SimpleTextAttributes.LINK_ATTRIBUTES, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                  SpringBootStarterManager manager = myTab.getStarterManager();
                  // The manager is fetched again at click time because it may no longer be
                  // available.
                  if (manager == null) return;
                  // Every disabled sibling tab, including this one if disabled, shows the loading
                  // text while the build files change.
                  for (EndpointTab<?> endpointTab : getDisabledTabs()) {
                    endpointTab.showLoading(SpringBootApiBundle.message(
                      "spring.boot.application.endpoints.error.actuator.starter.loading.changes"));
                  }
                  Module module = myTab.getRunConfiguration().getModule();
                  // Adds the actuator starter and refreshes the project; whenComplete then shows
                  // either a restart link or the failure on each disabled tab.
                  manager.modifyAndRefresh(module, () -> {
                    manager.addDependency(module, getActuatorDescriptor());
                    return true;
                  }).whenComplete((result, throwable) -> {
                    if (throwable == null) {
                      for (EndpointTab<?> endpointTab : getDisabledTabs()) {
                        endpointTab.showMessage(statusText -> {
                          statusText.appendText(SpringBootApiBundle.message("spring.boot.application.endpoints.error.actuator.starter.added"));
                          statusText.appendLine(SpringBootApiBundle.message("spring.boot.application.endpoints.error.actuator.starter.restart"),
                                                SimpleTextAttributes.LINK_ATTRIBUTES, new RerunActionListener(endpointTab.getComponent()));
                        });
                      }
                    }
                    else {
                      for (EndpointTab<?> endpointTab : getDisabledTabs()) {
                        endpointTab.showMessage(statusText -> {
                          statusText.appendText(SpringBootApiBundle.message("spring.boot.application.endpoints.error.actuator.starter.not.added"));
                          // Shows the error's localized message when present, or a generic
                          // not-reloaded text otherwise.
                          String message = throwable.getLocalizedMessage();
                          if (message != null) {
                            statusText.appendLine(message);
                          }
                          else {
                            statusText.appendLine(
                              SpringBootApiBundle.message("spring.boot.application.endpoints.error.actuator.starter.not.reloaded"));
                          }
                        });
                      }
                    }
                  });
                }
              });
          }
        });
        return null;
      })
      .inSmartMode(myTab.getProject())
      .expireWith(this)
      .submit(AppExecutorUtil.getAppExecutorService());
  }

  /**
   * Collects every content of the shared manager that is one of these tabs, this one included, and
   * skips other components.
   */
  private @NotNull List<SpringBootApplicationEndpointsTab> getTabs() {
    ContentManager manager = myContentManager;
    if (manager == null) return Collections.emptyList();
    return ContainerUtil.mapNotNull(
      manager.getContents(), content -> {
        JComponent component = content.getComponent();
        return component instanceof SpringBootApplicationEndpointsTab ? (SpringBootApplicationEndpointsTab)component : null;
      });
  }

  private @NotNull List<EndpointTab<?>> getDisabledTabs() {
    // Relies on myDisabled from each tab's own background check, so a tab whose check is still
    // running counts as enabled.
    return ContainerUtil.mapNotNull(getTabs(), tab -> tab.myDisabled ? tab.myTab : null);
  }

  private static @NotNull UnifiedDependency getActuatorDescriptor() {
    // Actuator starter coordinates with compile scope, passed to the starter manager as the
    // dependency to add.
    return new UnifiedDependency("org.springframework.boot", "spring-boot-starter-actuator", "", "compile");
  }
}
