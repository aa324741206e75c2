/*
 * Builds the memory screen's sections and two sub-pages, for saved web logins and saved routes.
 * Taps either set MutableState holders the caller owns, so the caller shows its dialogs, or call
 * MemoryViewModel actions, after which the view model rebuilds MemoryUi. The sub-pages keep a
 * local confirm flag, and each destructive action runs only from its dialog's confirm button.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.cap.web.WebSite
import com.pelberio.mika.core.knowledge.AppKnowledgeStage
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.NavRow
import com.pelberio.mika.ui.components.SubPage
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

/**
 * The web sites page's input: the known sites and what to do with one. [sites] are those the
 * browser is logged in to.
 */
data class WebSitesState(
    val entries: List<WebSite>,
    val onOpen: (String) -> Unit,
    val onLogout: (String) -> Unit,
    val onLogoutAll: () -> Unit,
) {
    /** The sites logged in to. */
    val sites: List<WebSite> get() = entries.filter { it.loggedIn }
}

/** The card telling that the stored memories could not be read and were kept aside. */
@Composable
internal fun MemoryBrokenNoticeContent() {
    ListRow(
        icon = MikaIcons.Exclaim,
        title = stringResource(R.string.memory_broken_title),
        subtitle = stringResource(R.string.memory_broken_body),
        tone = TileTone.Warn,
    )
}

/** One kind's memories; tapping a row makes it the one [acting] on. */
@Composable
internal fun MemoryRowsContent(rows: List<Row>, acting: MutableState<Row?>) {
    // The tap only records the row in acting; what happens next is up to whoever reads that state.
    for (row in rows) MemoryRow(row, enabled = true) { acting.value = row }
}

/** The add row, which opens the add dialog. */
@Composable
internal fun MemoryAddContent(adding: MutableState<Boolean>) {
    // Only ever sets adding to true; the caller's dialog has to reset it.
    ListRow(
        icon = Icons.Rounded.Add,
        title = stringResource(R.string.memory_add),
        modifier = Modifier.testTag("memory-add"),
        onClick = { adding.value = true },
    )
}

/** Memory drafts the agent learned, each with keep and drop. */
@Composable
internal fun MemoryPendingContent(ui: State<MemoryUi>, vm: MemoryViewModel) {
    // Pending rows do nothing when tapped. Keep and drop act on the row id through the view model.
    for (row in ui.value.pending) {
        MemoryRow(row, enabled = true) {}
        DraftActions(onApprove = { vm.approve(row.id) }, onReject = { vm.reject(row.id) })
    }
}

/** The two memory switches. */
@Composable
internal fun MemorySwitchesContent(vm: MemoryViewModel, ui: State<MemoryUi>) {
    // Each switch shows the value from ui and writes through the view model, which rebuilds ui
    // once the runtime changes.
    SwitchRow(
        stringResource(R.string.memory_use),
        stringResource(R.string.memory_use_sub),
        ui.value.switches.use,
        enabled = true,
        onChange = vm::setUse,
    )
    SwitchRow(
        stringResource(R.string.memory_learn),
        stringResource(R.string.memory_learn_sub),
        ui.value.switches.learn,
        enabled = true,
        onChange = vm::setLearn,
    )
}

/** Rows for the saved web logins and routes; a null count is still loading. */
@Composable
internal fun MemorySavedDataContent(
    webSitesCount: Int?,
    routesCount: Int?,
    onOpenWebSites: (() -> Unit)?,
    onOpenRoutes: (() -> Unit)?,
) {
    // The web sites row waits for both a count and a handler, so it stays hidden while the count
    // is still loading.
    if (webSitesCount != null && onOpenWebSites != null) {
        NavRow(Icons.Rounded.Language, stringResource(R.string.web_sites_title), onOpenWebSites, trailing = {
            Text(webSitesCount.toString(), color = MikaTheme.colors.ink3)
        })
    }
    // The routes row appears as soon as it has a handler and shows an ellipsis until the count is
    // known.
    if (onOpenRoutes != null) {
        NavRow(Icons.Rounded.Route, stringResource(R.string.routes_title), onOpenRoutes, trailing = {
            Text(routesCount?.toString() ?: "…", color = MikaTheme.colors.ink3)
        })
    }
}

/**
 * Skills and app knowledge. On the Skills tab ([alonePanel] false) the installed skills and the
 * app knowledge in use; on the Pending tab their drafts, each with keep and drop.
 */
@Composable
internal fun SkillsSection(vm: MemoryViewModel, skills: SkillsUi, alonePanel: Boolean) {
    // alonePanel true means the Pending tab. The branch below returns early, so each tab renders
    // only its own groups.
    if (!alonePanel) {
        GroupLabel(stringResource(R.string.memory_skills))
        if (skills.skills.isEmpty()) {
            EmptyNote(stringResource(R.string.skills_empty))
        } else {
            GroupCard {
                for (skill in skills.skills) {
                    ListRow(null, skill.name, skill.description, onClick = { vm.openSkill(skill) })
                }
            }
        }
        // Any stage but Draft counts as in use; Trial gets the trial label and every other stage
        // gets verified.
        val inUse = skills.appKnowledge.filter { it.stage != AppKnowledgeStage.Draft }
        if (inUse.isNotEmpty()) {
            GroupLabel(stringResource(R.string.app_knowledge_title))
            GroupCard {
                for (draft in inUse) {
                    val stage = stringResource(
                        if (draft.stage == AppKnowledgeStage.Trial) R.string.app_knowledge_trial else R.string.app_knowledge_verified,
                    )
                    // In-use knowledge keeps a reject link, so it can be set aside after approval.
                    ListRow(null, draft.appName, stage, onClick = { vm.openAppKnowledge(draft) }, trailing = {
                        Link(stringResource(R.string.draft_reject)) { vm.rejectAppKnowledge(draft.id) }
                    })
                }
            }
        }
        return
    }
    // Skill drafts are keyed by name, while app-knowledge drafts below are keyed by id.
    if (skills.drafts.isNotEmpty()) {
        GroupLabel(stringResource(R.string.skill_drafts_title))
        GroupCard {
            for (draft in skills.drafts) {
                ListRow(null, draft.name, draft.description, onClick = { vm.openSkillDraft(draft.name) })
                DraftActions(onApprove = { vm.approveSkill(draft.name) }, onReject = { vm.rejectSkill(draft.name) })
            }
        }
    }
    val drafts = skills.appKnowledge.filter { it.stage == AppKnowledgeStage.Draft }
    if (drafts.isNotEmpty()) {
        GroupLabel(stringResource(R.string.app_knowledge_drafts_title))
        GroupCard {
            for (draft in drafts) {
                ListRow(null, draft.appName, stringResource(R.string.app_knowledge_draft), onClick = { vm.openAppKnowledge(draft) })
                DraftActions(
                    onApprove = { vm.approveAppKnowledge(draft.id) },
                    onReject = { vm.rejectAppKnowledge(draft.id) },
                )
            }
        }
    }
}

/**
 * Approve comes before reject, indented under the row it acts on.
 */
@Composable
private fun DraftActions(onApprove: () -> Unit, onReject: () -> Unit) {
    Row(Modifier.padding(start = 10.dp, bottom = 6.dp)) {
        Link(stringResource(R.string.draft_approve), onApprove)
        Link(stringResource(R.string.draft_reject), onReject)
    }
}

/** The sites the browser is logged in to: open one, log out of one, or of all. */
@Composable
fun WebSitesScreen(state: WebSitesState, onBack: () -> Unit) {
    // remember keeps the flag across recompositions but not across a configuration change.
    var confirmAll by remember { mutableStateOf(false) }
    SubPage(title = stringResource(R.string.web_sites_title), onBack = onBack) {
        GroupLabel("")
        // sites filters entries on every read. With nothing logged in, the early return also hides
        // the log-out-all card.
        if (state.sites.isEmpty()) {
            EmptyNote(stringResource(R.string.web_sites_empty))
            return@SubPage
        }
        GroupCard {
            // Opening passes the site's url, while logging out passes its host.
            for (site in state.sites) {
                ListRow(
                    icon = null,
                    title = site.name,
                    subtitle = site.host,
                    modifier = Modifier.testTag("web-site"),
                    onClick = { state.onOpen(site.url) },
                    trailing = { Link(stringResource(R.string.web_sites_logout)) { state.onLogout(site.host) } },
                )
            }
        }
        GroupLabel("")
        GroupCard {
            ListRow(
                icon = MikaIcons.close,
                title = stringResource(R.string.web_sites_logout_all),
                valuePrimary = true,
                valueColor = MikaTheme.colors.bad,
                tone = TileTone.Bad,
                onClick = { confirmAll = true },
            )
        }
    }
    // The dialog is drawn outside SubPage, and confirming clears the flag before onLogoutAll runs.
    if (confirmAll) {
        AlertDialog(
            onDismissRequest = { confirmAll = false },
            confirmButton = {
                TextButton(onClick = { confirmAll = false; state.onLogoutAll() }) {
                    Text(stringResource(R.string.web_sites_logout_all), color = MikaTheme.colors.danger)
                }
            },
            dismissButton = { TextButton({ confirmAll = false }) { Text(stringResource(R.string.cancel)) } },
            text = { Text(stringResource(R.string.web_sites_logout_all_body)) },
        )
    }
}

/** The saved routes: how many there are, and clearing them after a question. */
@Composable
fun RoutesScreen(count: Int?, onClearAll: () -> Unit, onBack: () -> Unit) {
    var confirm by remember { mutableStateOf(false) }
    // The count shows an ellipsis until it is known.
    SubPage(title = stringResource(R.string.routes_title), onBack = onBack) {
        GroupLabel("")
        GroupCard {
            ListRow(
                icon = Icons.Rounded.Route,
                title = stringResource(R.string.routes_saved),
                subtitle = stringResource(R.string.routes_sub),
                trailing = { Text(count?.toString() ?: "…", color = MikaTheme.colors.ink3) },
            )
        }
        GroupLabel("")
        GroupCard {
            // A null count is treated as 0, so clearing stays disabled while loading or when
            // empty; a count of 3 enables it.
            ListRow(
                icon = MikaIcons.close,
                title = stringResource(R.string.routes_clear_all),
                enabled = (count ?: 0) > 0,
                valuePrimary = true,
                valueColor = MikaTheme.colors.bad,
                tone = TileTone.Bad,
                modifier = Modifier.testTag("routes-clear"),
                onClick = { confirm = true },
            )
        }
    }
    // Confirming closes the dialog first and then calls onClearAll; dismissing or cancelling only
    // closes it.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(onClick = { confirm = false; onClearAll() }) {
                    Text(stringResource(R.string.routes_clear_all), color = MikaTheme.colors.danger)
                }
            },
            dismissButton = { TextButton({ confirm = false }) { Text(stringResource(R.string.cancel)) } },
            text = { Text(stringResource(R.string.routes_clear_body)) },
        )
    }
}
