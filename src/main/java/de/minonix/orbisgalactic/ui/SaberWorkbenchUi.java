/*
 * Runs a workbench page where a player picks a saber hilt, stance and blade color, sees the
 * required hilts and crystals against what they own, and crafts the saber in a timed four-second
 * session. Client button presses arrive as BindingData whose Action string handleDataEvent
 * dispatches. Tab switches rebuild the whole layout with a new set of event bindings, while picker
 * changes send small incremental updates through refreshUiPage. Crafting sets shared volatile
 * flags and a fresh session id, then schedules delayed progress, sound and completion tasks that
 * each check the id is still active, so cancelling makes leftover tasks do nothing. Dismissing or
 * closing releases the workbench lock, removes the workbench entity and resets the camera.
 */
package de.minonix.orbisgalactic.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.ClientCameraView;
import com.hypixel.hytale.protocol.packets.camera.SetServerCamera;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.workbench.SaberWorkbenchLogic;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * One instance lives for one opening of the page, so the selection, tab and crafting fields below
 * hold per-session state for a single player and workbench.
 */
public class SaberWorkbenchUi extends InteractiveCustomUIPage<SaberWorkbenchUi.BindingData> {

    /**
     * Decides which layout is shown and what the shared Prev/Next arrows drive; COLOR uses its own
     * layout file with per-color buttons instead of arrows.
     */
    private enum PickerTab {
        STANCE,
        HILT,
        COLOR
    }

    /**
     * Decoded from each client event by CODEC, which maps the "Action" key set through
     * EventData.append in the binding methods onto the action field.
     */
    public static class BindingData {
        public static final BuilderCodec<BindingData> CODEC = BuilderCodec.builder(BindingData.class, BindingData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING), (e,v)->e.action=v, e->e.action)
                .add()
                .build();
        /**
         * Can be null when an event carries no Action key; handleDataEvent returns early in that
         * case.
         */
        public String action;
    }

    /**
     * Accepted suffixes after "ColorPicker_", matching the button ids bound in
     * buildColorPickNavigation; any other suffix is ignored rather than stored.
     */
    private static final List<String> BLADE_COLORS = List.of("Blue", "Gold", "Green", "Orange", "Purple", "Red", "White");

    /**
     * The workbench entity shown to the player; not final because dismiss and close set it to null
     * after removing the entity.
     */
    private Ref<EntityStore> targetRef;
    private final Ref<EntityStore> playerEntityRef;
    /**
     * Together with playerEntityRef these coordinates identify which workbench lock
     * releaseWorkbenchLock frees.
     */
    private final int workbenchBlockX;
    private final int workbenchBlockY;
    private final int workbenchBlockZ;
    /**
     * Both indices are used directly to index the SaberWorkbenchLogic arrays, so they must stay
     * valid; only the cycle methods in handleDataEvent change them.
     */
    private int selectedHiltIndex = 0;
    private int selectedStanceIndex = 0;
    /**
     * Starts as "Blue", one of BLADE_COLORS, and is only replaced by a value that passes the
     * BLADE_COLORS check.
     */
    private String color = "Blue";
    /**
     * Starts on HILT because build() loads the hilt layout with hilt picker bindings.
     */
    private PickerTab activeTab = PickerTab.HILT;
    /**
     * Gives every crafting run a new id; incrementAndGet starts at 1, so an id never equals the -1
     * that marks no active session.
     */
    private final AtomicInteger craftSessionCounter = new AtomicInteger();
    /**
     * Volatile because the delayed tasks read these fields from executor threads while the page
     * thread writes them.
     */
    private volatile int activeCraftSessionId = -1;
    private volatile boolean craftingInProgress = false;
    /**
     * Fraction from 0 to 1 shown by the progress bar; updateCraftingProgress clamps incoming
     * values to that range.
     */
    private volatile float craftingProgress = 0.0F;
    /**
     * Kept in a field so full rebuilds and refreshes show the latest message again.
     */
    private String infoText = "";

    public SaberWorkbenchUi(@Nonnull PlayerRef playerRef,
                            @Nonnull Ref<EntityStore> playerEntityRef,
                            @Nonnull Ref<EntityStore> targetRef,
                            int workbenchBlockX,
                            int workbenchBlockY,
                            int workbenchBlockZ) {
        // CanDismiss lets the player close the page, which leads to onDismiss cleanup.
        super(playerRef, CustomPageLifetime.CanDismiss, BindingData.CODEC);
        this.playerEntityRef = playerEntityRef;
        this.targetRef = targetRef;
        this.workbenchBlockX = workbenchBlockX;
        this.workbenchBlockY = workbenchBlockY;
        this.workbenchBlockZ = workbenchBlockZ;
    }

    private String getSelectedHilt() {
        return SaberWorkbenchLogic.SABER_HILTS[this.selectedHiltIndex];
    }

    private String getSelectedStance() {
        return SaberWorkbenchLogic.SABER_STANCES[this.selectedStanceIndex];
    }

    /**
     * Callers only write this to the footer when the tab is not COLOR, so the COLOR case is only
     * reached if that guard changes.
     */
    private String getFooterText() {
        return switch (this.activeTab) {
            case HILT -> "Selected hilt: " + this.getSelectedHilt();
            case COLOR -> "Selected color: " + this.color;
            case STANCE -> "Selected stance: " + this.getSelectedStance();
        };
    }

    /**
     * Stances only apply to the "Maul" hilt; this gates the StanceTab action and disables the
     * stance button for every other hilt.
     */
    private boolean isStanceAvailable() {
        return this.getSelectedHilt().equals("Maul");
    }

    /**
     * Needs both checks: after session 1 is cancelled and session 2 starts, a late task for id 1
     * sees craftingInProgress true but activeCraftSessionId 2, and is rejected.
     */
    private boolean isCraftSessionActive(int craftSessionId) {
        return this.craftingInProgress && this.activeCraftSessionId == craftSessionId;
    }

    private int getRequiredHiltCount() {
        // Counts depend on both hilt and stance, so changing the stance can change what the
        // preview and count texts ask for.
        return SaberWorkbenchLogic.getRequiredHiltCount(this.getSelectedHilt(), this.getSelectedStance());
    }

    private int getRequiredCrystalCount() {
        return SaberWorkbenchLogic.getRequiredCrystalCount(this.getSelectedHilt(), this.getSelectedStance());
    }

    /**
     * Fills the two preview slots with the required items at their required counts.
     */
    private void applyItemPreview(@Nonnull UICommandBuilder commandBuilder) {
        commandBuilder.set("#SaberSlot.Slots", List.of(new ItemGridSlot(
                SaberWorkbenchLogic.createRequiredHiltItem(this.getSelectedHilt(), this.getRequiredHiltCount())
        )));
        commandBuilder.set("#CrystalSlot.Slots", List.of(new ItemGridSlot(
                SaberWorkbenchLogic.createRequiredCrystalItem(this.color, this.getRequiredCrystalCount())
        )));
    }

    /**
     * Counts owned items by matching a sample item built without a count, then shows it beside the
     * need, e.g. "Owned: 1 / Need: 2" for a two-hilt recipe.
     */
    private void applyInventoryCounts(@Nonnull UICommandBuilder commandBuilder,
                                      @Nonnull Store<EntityStore> store,
                                      @Nonnull Ref<EntityStore> playerRef) {
        int saberAmount = SaberWorkbenchLogic.countInventoryItem(
                store,
                playerRef,
                SaberWorkbenchLogic.createRequiredHiltItem(this.getSelectedHilt())
        );
        int crystalAmount = SaberWorkbenchLogic.countInventoryItem(
                store,
                playerRef,
                SaberWorkbenchLogic.createRequiredCrystalItem(this.color)
        );
        commandBuilder.set("#SaberCountText.Text", "Owned: " + saberAmount + " / Need: " + this.getRequiredHiltCount());
        commandBuilder.set("#CrystalCountText.Text", "Owned: " + crystalAmount + " / Need: " + this.getRequiredCrystalCount());
    }

    private void applyCraftingState(@Nonnull UICommandBuilder commandBuilder) {
        // Rounds the fraction to a whole percent, e.g. 0.375 becomes 38 for the "Crafting... 38%"
        // text.
        int progressPercentage = Math.round(this.craftingProgress * 100.0F);
        boolean stanceTabDisabled = this.craftingInProgress || !this.isStanceAvailable();
        // On the hilt and stance layouts the crafting title takes the footer's place while
        // crafting; the color layout instead hides its picker groups below.
        boolean shouldShowCraftingTitle = this.craftingInProgress && this.activeTab != PickerTab.COLOR;
        commandBuilder.set("#CraftingProgressGroup.Visible", this.craftingInProgress);
        commandBuilder.set("#CraftingProgressBar.Value", this.craftingProgress);
        commandBuilder.set("#CraftingProgressText.Text", "Crafting... " + progressPercentage + "%");
        if (this.activeTab != PickerTab.COLOR) {
            commandBuilder.set("#CraftingTitleText.Visible", shouldShowCraftingTitle);
            commandBuilder.set("#CraftingTitleText.Text", "Crafting saber...");
            commandBuilder.set("#FooterText.Visible", !shouldShowCraftingTitle);
        }
        // The stance button stays disabled outside crafting too whenever the selected hilt offers
        // no stances.
        commandBuilder.set("#StanceButton.Disabled", stanceTabDisabled);
        commandBuilder.set("#ColorButton.Disabled", this.craftingInProgress);
        commandBuilder.set("#HiltButton.Disabled", this.craftingInProgress);
        commandBuilder.set("#FinishCrafting.Disabled", this.craftingInProgress);
        if (this.activeTab == PickerTab.COLOR) {
            commandBuilder.set("#BladeColorTitleGroup.Visible", !this.craftingInProgress);
            commandBuilder.set("#ColorButtonsGroup.Visible", !this.craftingInProgress);
            commandBuilder.set("#Blue.Disabled", this.craftingInProgress);
            commandBuilder.set("#Gold.Disabled", this.craftingInProgress);
            commandBuilder.set("#Green.Disabled", this.craftingInProgress);
            commandBuilder.set("#Orange.Disabled", this.craftingInProgress);
            commandBuilder.set("#Purple.Disabled", this.craftingInProgress);
            commandBuilder.set("#Red.Disabled", this.craftingInProgress);
            commandBuilder.set("#White.Disabled", this.craftingInProgress);
        } else {
            commandBuilder.set("#PrevElement.Disabled", this.craftingInProgress);
            commandBuilder.set("#NextElement.Disabled", this.craftingInProgress);
        }
        // When idle this overrides the bar and text set above, so the bar always reads 0% outside
        // a session.
        if (!this.craftingInProgress) {
            commandBuilder.set("#CraftingProgressBar.Value", 0.0F);
            commandBuilder.set("#CraftingProgressText.Text", "Crafting... 0%");
        }
    }

    private void applyTabVisualState(@Nonnull UICommandBuilder commandBuilder) {
        commandBuilder.set("#StanceTabIndicator.Visible", this.activeTab == PickerTab.STANCE);
        commandBuilder.set("#ColorTabIndicator.Visible", this.activeTab == PickerTab.COLOR);
        commandBuilder.set("#HiltTabIndicator.Visible", this.activeTab == PickerTab.HILT);
    }

    /**
     * Only queues the stored text; callers decide when the builder is sent.
     */
    private void applyInfoText(@Nonnull UICommandBuilder commandBuilder) {
        commandBuilder.set("#InfoText.Text", this.infoText);
    }

    /**
     * Stores and sends the message at once as a small incremental update, used for the failure
     * messages in beginCrafting.
     */
    private void updateInfoText(@Nonnull String infoText) {
        this.infoText = infoText;
        UICommandBuilder commandBuilder = new UICommandBuilder();
        this.applyInfoText(commandBuilder);
        this.sendUpdate(commandBuilder, false);
    }

    /**
     * Only resets the stored field; the client keeps showing the old text until a later update
     * applies it.
     */
    private void clearInfoText() {
        this.infoText = "";
    }

    private void releaseWorkbenchLock() {
        SaberWorkbenchLogic.releaseWorkbenchLock(this.workbenchBlockX, this.workbenchBlockY, this.workbenchBlockZ, this.playerEntityRef);
    }

    /**
     * Binds the tab and craft buttons common to every layout, then writes the full current state;
     * callers register the picker-specific bindings afterwards.
     */
    private void buildNavigation(@Nonnull Ref<EntityStore> ref,
                                 @Nonnull Store<EntityStore> store,
                                 @Nonnull UIEventBuilder eventBuilder,
                                 @Nonnull UICommandBuilder commandBuilder) {
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#StanceButton",
                new EventData().append("Action", "StanceTab"),
                false
        );
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#ColorButton",
                new EventData().append("Action", "ColorTab"),
                false
        );
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#HiltButton",
                new EventData().append("Action", "HiltTab"),
                false
        );
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#FinishCrafting",
                new EventData().append("Action", "FinishCrafting"),
                false
        );
        this.applyItemPreview(commandBuilder);
        this.applyInventoryCounts(commandBuilder, store, ref);
        this.applyCraftingState(commandBuilder);
        this.applyInfoText(commandBuilder);
        this.applyTabVisualState(commandBuilder);
    }

    /**
     * The hilt and stance tabs load the same layout with the same #PrevElement and #NextElement
     * ids, so whichever binding set is registered decides what the arrows change.
     */
    private void buildStancePickNavigation(UIEventBuilder eventBuilder) {
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#PrevElement",
                new EventData().append("Action", "StancePicker_PrevElement"),
                false
        );
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#NextElement",
                new EventData().append("Action", "StancePicker_NextElement"),
                false
        );
    }

    private void buildHiltPickNavigation(UIEventBuilder eventBuilder) {
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#PrevElement",
                new EventData().append("Action", "HiltPicker_PrevElement"),
                false
        );
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#NextElement",
                new EventData().append("Action", "HiltPicker_NextElement"),
                false
        );
    }

    /**
     * Each action suffix must match an entry of BLADE_COLORS, or handleDataEvent drops the press.
     */
    private void buildColorPickNavigation(UIEventBuilder eventBuilder) {
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#Blue",
                new EventData().append("Action", "ColorPicker_Blue"),
                false
        );
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#Gold",
                new EventData().append("Action", "ColorPicker_Gold"),
                false
        );
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#Green",
                new EventData().append("Action", "ColorPicker_Green"),
                false
        );
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#Orange",
                new EventData().append("Action", "ColorPicker_Orange"),
                false
        );
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#Purple",
                new EventData().append("Action", "ColorPicker_Purple"),
                false
        );
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#Red",
                new EventData().append("Action", "ColorPicker_Red"),
                false
        );
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#White",
                new EventData().append("Action", "ColorPicker_White"),
                false
        );
    }

    /**
     * Builds the first view: the hilt layout with hilt arrows, matching the initial HILT tab.
     */
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder,
                      @Nonnull Store<EntityStore> store) {
        commandBuilder.append("Pages/Laser_Workbench.ui");
        this.buildNavigation(ref, store, eventBuilder, commandBuilder);
        this.buildHiltPickNavigation(eventBuilder);
        commandBuilder.set("#FooterText.Text", this.getFooterText());
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull BindingData data) {
        // The base handler runs first; a missing action then ends handling.
        super.handleDataEvent(ref, store, data);
        if (data.action == null) {
            return;
        }
        // Every action is ignored while crafting, so the selection cannot change under a running
        // session; the buttons are also disabled by applyCraftingState.
        if (this.craftingInProgress) {
            return;
        }
        // Handled before the switch because the action carries a variable suffix, e.g.
        // "ColorPicker_Red" yields "Red".
        if (data.action.startsWith("ColorPicker_")) {
            String requestedColor = data.action.substring("ColorPicker_".length());
            if (!BLADE_COLORS.contains(requestedColor)) {
                return;
            }
            this.color = requestedColor;
            // Updates the workbench model to the new combination before the page is refreshed.
            SaberWorkbenchLogic.setWorkbenchModel(store, this.targetRef, this.getSelectedHilt(), this.color, this.getSelectedStance(), this.playerRef);
            this.refreshUiPage(ref, store);
            return;
        }
        switch (data.action) {
            case "HiltPicker_PrevElement": {
                // Steps one hilt back through cycleHiltIndex; the stance index is kept as it is.
                this.selectedHiltIndex = SaberWorkbenchLogic.cycleHiltIndex(this.selectedHiltIndex, -1);
                // Moves the tab state off STANCE once the new hilt no longer allows stances,
                // matching the StanceTab gate.
                if (!this.isStanceAvailable() && this.activeTab == PickerTab.STANCE) {
                    this.activeTab = PickerTab.HILT;
                }
                // The display model is rebuilt with the stored stance and color after every
                // selection change.
                SaberWorkbenchLogic.setWorkbenchModel(store, this.targetRef, this.getSelectedHilt(), this.color, this.getSelectedStance(), this.playerRef);
                this.refreshUiPage(ref, store);
            }
            break;
            case "HiltPicker_NextElement": {
                this.selectedHiltIndex = SaberWorkbenchLogic.cycleHiltIndex(this.selectedHiltIndex, 1);
                if (!this.isStanceAvailable() && this.activeTab == PickerTab.STANCE) {
                    this.activeTab = PickerTab.HILT;
                }
                SaberWorkbenchLogic.setWorkbenchModel(store, this.targetRef, this.getSelectedHilt(), this.color, this.getSelectedStance(), this.playerRef);
                this.refreshUiPage(ref, store);
            }
            break;
            case "StancePicker_PrevElement": {
                // Steps the stance index through cycleStanceIndex, which can change the required
                // hilt and crystal counts in the refresh.
                this.selectedStanceIndex = SaberWorkbenchLogic.cycleStanceIndex(this.selectedStanceIndex, -1);
                SaberWorkbenchLogic.setWorkbenchModel(store, this.targetRef, this.getSelectedHilt(), this.color, this.getSelectedStance(), this.playerRef);
                this.refreshUiPage(ref, store);
            }
            break;
            case "StancePicker_NextElement": {
                this.selectedStanceIndex = SaberWorkbenchLogic.cycleStanceIndex(this.selectedStanceIndex, 1);
                SaberWorkbenchLogic.setWorkbenchModel(store, this.targetRef, this.getSelectedHilt(), this.color, this.getSelectedStance(), this.playerRef);
                this.refreshUiPage(ref, store);
            }
            break;
            // Switching tabs loads a different layout, so the whole page and its bindings are
            // rebuilt and sent with true, unlike the incremental updates elsewhere that pass
            // false.
            case "ColorTab": {
                this.activeTab = PickerTab.COLOR;
                UICommandBuilder commandBuilder = new UICommandBuilder();
                UIEventBuilder eventBuilder = new UIEventBuilder();
                commandBuilder.append("Pages/Laser_Workbench_Color.ui");
                this.buildNavigation(ref, store, eventBuilder, commandBuilder);
                // Color buttons replace the arrow bindings on this layout, and no footer text is
                // set because callers treat the footer as absent on COLOR.
                this.buildColorPickNavigation(eventBuilder);
                this.sendUpdate(commandBuilder, eventBuilder, true);
            }
            break;
            case "HiltTab": {
                this.activeTab = PickerTab.HILT;
                UICommandBuilder commandBuilder = new UICommandBuilder();
                UIEventBuilder eventBuilder = new UIEventBuilder();
                commandBuilder.append("Pages/Laser_Workbench.ui");
                this.buildNavigation(ref, store, eventBuilder, commandBuilder);
                this.buildHiltPickNavigation(eventBuilder);
                commandBuilder.set("#FooterText.Text", this.getFooterText());
                this.sendUpdate(commandBuilder, eventBuilder, true);
            }
            break;
            // Ignored unless the selected hilt allows stances, leaving the current tab and
            // bindings untouched.
            case "StanceTab": {
                if (!this.isStanceAvailable()) {
                    return;
                }
                this.activeTab = PickerTab.STANCE;
                UICommandBuilder commandBuilder = new UICommandBuilder();
                UIEventBuilder eventBuilder = new UIEventBuilder();
                commandBuilder.append("Pages/Laser_Workbench.ui");
                this.buildNavigation(ref, store, eventBuilder, commandBuilder);
                // Same layout as the hilt tab; only the arrow bindings differ, now driving the
                // stance index.
                this.buildStancePickNavigation(eventBuilder);
                commandBuilder.set("#FooterText.Text", this.getFooterText());
                this.sendUpdate(commandBuilder, eventBuilder, true);
            }
            break;
            // Starts a timed craft; all checks happen inside beginCrafting.
            case "FinishCrafting":
                this.beginCrafting(ref, store);
                break;
            default:
                // Any action not matched above is echoed back to the player as a message.
                this.playerRef.sendMessage(Message.raw("Unknown UI action: " + data.action));
                break;
        }

    }

    /**
     * Checks the player component, then ingredients, then room for the result before any state
     * changes, so a failed check leaves the page idle with a message. The selections are copied
     * into locals and passed to completion so the craft uses exactly what was chosen at start.
     */
    private void beginCrafting(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            return;
        }
        String selectedHilt = this.getSelectedHilt();
        String selectedStance = this.getSelectedStance();
        if (!SaberWorkbenchLogic.hasCraftingIngredients(store, ref, selectedHilt, this.color, selectedStance)) {
            this.updateInfoText("You need the required hilts and kyber crystals to build this saber!");
            return;
        }
        if (!SaberWorkbenchLogic.canReceiveCraftingResult(ref, store, selectedHilt, this.color, selectedStance)) {
            this.updateInfoText("You need at least one free inventory slot for the finished saber.");
            return;
        }
        this.craftingInProgress = true;
        this.craftingProgress = 0.0F;
        // The new id is stored after the in-progress flag is set; every task scheduled below
        // carries this id and no-ops once it stops matching.
        this.activeCraftSessionId = this.craftSessionCounter.incrementAndGet();
        this.infoText = "Crafting in progress...";
        final UICommandBuilder commandBuilder = new UICommandBuilder();
        this.applyCraftingState(commandBuilder);
        this.applyInfoText(commandBuilder);
        this.applyTabVisualState(commandBuilder);
        // One incremental update switches the page into its crafting look before any timer fires.
        this.sendUpdate(commandBuilder, false);
        this.scheduleCraftingProgress(this.activeCraftSessionId);
        this.scheduleCraftingSounds(this.activeCraftSessionId, ref, store);
        this.scheduleCraftingCompletion(this.activeCraftSessionId, ref, store, selectedHilt, selectedStance, this.color);
    }

    private void scheduleCraftingProgress(int sessionId) {
        // Runs 4000 / 100 = 40 steps: step k fires at k*100 ms with progress k/40, e.g. step 10 at
        // 1000 ms shows 0.25 and step 40 at 4000 ms shows 1.0.
        double progressTimeMs = 4000L;
        long progressStepMs = 100L;
        int progressSteps = (int) (progressTimeMs / progressStepMs);
        for (int stepIndex = 1; stepIndex <= progressSteps; stepIndex++) {
            final int step = stepIndex;
            long delayMs = Math.min((long) progressTimeMs, step * progressStepMs);
            float progress = (float) step / (float) progressSteps;
            // The empty runAsync on a delayed executor only acts as a timer; thenRun then performs
            // the update after the delay.
            CompletableFuture.runAsync(() -> { }, CompletableFuture.delayedExecutor(delayMs, TimeUnit.MILLISECONDS))
                    .thenRun(() -> this.updateCraftingProgress(sessionId, progress));
        }
    }

    private void updateCraftingProgress(int sessionId, float progress) {
        if (!this.isCraftSessionActive(sessionId)) {
            return;
        }
        // Clamps to 0..1 before storing, so the bar and the rounded percentage stay in range.
        this.craftingProgress = Math.max(0.0F, Math.min(1.0F, progress));
        UICommandBuilder commandBuilder = new UICommandBuilder();
        this.applyCraftingState(commandBuilder);
        this.applyTabVisualState(commandBuilder);
        this.sendUpdate(commandBuilder, false);
    }

    private void scheduleCraftingSounds(int sessionId, @Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        double craftingSeconds = 4.0D;
        // ceil(4.0) gives 4 sounds at 0, 1000, 2000 and 3000 ms; max keeps at least one if the
        // duration were below a second.
        int soundCount = Math.max(1, (int) Math.ceil(craftingSeconds));
        for (int index = 0; index < soundCount; index++) {
            long delayMs = index * 1000L;
            CompletableFuture.runAsync(() -> { }, CompletableFuture.delayedExecutor(delayMs, TimeUnit.MILLISECONDS))
                    .thenRun(() -> this.playCraftingSoundIfActive(sessionId, ref, store));
        }
    }

    private void playCraftingSoundIfActive(int sessionId, @Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        if (!this.isCraftSessionActive(sessionId)) {
            return;
        }
        World world;
        try {
            // Failing to reach the world skips this sound instead of failing the whole craft.
            world = store.getExternalData().getWorld();
        } catch (Exception ignored) {
            return;
        }
        if (!world.isAlive()) {
            return;
        }
        // The sound is played on the world's thread; the session and ref are checked again because
        // time passes between queueing and running.
        world.execute(() -> {
            if (!this.isCraftSessionActive(sessionId) || !ref.isValid()) {
                return;
            }
            SaberWorkbenchLogic.playCraftingSound(ref, store);
        });
    }

    private void scheduleCraftingCompletion(int sessionId,
                                            @Nonnull Ref<EntityStore> ref,
                                            @Nonnull Store<EntityStore> store,
                                            @Nonnull String selectedHilt,
                                            @Nonnull String selectedStance,
                                            @Nonnull String selectedColor) {
        double craftingSeconds = 4.0D;
        // Truncates to whole seconds, giving a 4000 ms delay that matches the last progress step.
        long delaySeconds = (long) craftingSeconds;
        CompletableFuture.runAsync(() -> { }, CompletableFuture.delayedExecutor(delaySeconds * 1000L, TimeUnit.MILLISECONDS))
                .thenRun(() -> this.finishCraftingIfActive(sessionId, ref, store, selectedHilt, selectedStance, selectedColor));
    }

    private void finishCraftingIfActive(int sessionId,
                                        @Nonnull Ref<EntityStore> ref,
                                        @Nonnull Store<EntityStore> store,
                                        @Nonnull String selectedHilt,
                                        @Nonnull String selectedStance,
                                        @Nonnull String selectedColor) {
        // A cancelled or replaced session ends here without touching the inventory.
        if (!this.isCraftSessionActive(sessionId)) {
            return;
        }
        World world;
        try {
            world = store.getExternalData().getWorld();
        } catch (Exception ignored) {
            // Losing the world cancels with a visible message, while a world that is no longer
            // alive cancels silently.
            this.cancelCrafting(true, "Crafting stopped because the workbench world is no longer available.");
            return;
        }
        if (!world.isAlive()) {
            this.cancelCrafting(false, null);
            return;
        }
        // All inventory changes happen on the world thread, and each condition is rechecked
        // because the player may have moved items during the four seconds.
        world.execute(() -> {
            if (!this.isCraftSessionActive(sessionId) || !ref.isValid()) {
                return;
            }

            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) {
                this.cancelCrafting(false, null);
                return;
            }
            if (!SaberWorkbenchLogic.hasCraftingIngredients(store, ref, selectedHilt, selectedColor, selectedStance)) {
                this.cancelCrafting(true, "Crafting stopped because the required items are no longer in your inventory.");
                return;
            }
            if (!SaberWorkbenchLogic.canReceiveCraftingResult(ref, store, selectedHilt, selectedColor, selectedStance)) {
                this.cancelCrafting(true, "Crafting stopped because your inventory is full.");
                return;
            }
            // Ingredients are consumed before the result is given; the ordering lets a failed give
            // be undone by returning them.
            if (!SaberWorkbenchLogic.removeCraftingIngredients(store, ref, selectedHilt, selectedColor, selectedStance)) {
                this.cancelCrafting(true, "Crafting stopped because the required items could not be consumed.");
                return;
            }
            ItemStackTransaction resultTransaction = Player.giveItem(
                    SaberWorkbenchLogic.createCraftingResultItem(selectedHilt, selectedColor, selectedStance),
                    ref,
                    store
            );
            // If the saber cannot be added, the ingredients are put back into the combined
            // inventory before cancelling, so the failed craft costs nothing.
            if (!resultTransaction.succeeded()) {
                InventoryComponent.getCombined(store, ref, InventoryComponent.EVERYTHING)
                        .addItemStacks(SaberWorkbenchLogic.createCraftingIngredients(selectedHilt, selectedColor, selectedStance));
                this.cancelCrafting(true, "Crafting stopped because the finished saber could not be added to your inventory.");
                return;
            }
            // Clears the session before close(), so close's own cancel finds nothing running and
            // no other pending task for this id acts.
            this.craftingInProgress = false;
            this.craftingProgress = 1.0F;
            this.activeCraftSessionId = -1;
            this.infoText = "Saber built successfully.";
            SaberWorkbenchLogic.playCraftFinishSound(ref, store);
            this.close();
        });
    }

    /**
     * Resetting the id to -1 turns every pending task of the session into a no-op; updateUi is
     * false when the page is closing or the world is gone.
     */
    private void cancelCrafting(boolean updateUi, String infoText) {
        this.craftingInProgress = false;
        this.craftingProgress = 0.0F;
        this.activeCraftSessionId = -1;
        if (infoText != null) {
            this.infoText = infoText;
        }
        // Without a UI update only the fields change, and infoText keeps its old value when null
        // is passed.
        if (!updateUi) {
            return;
        }
        UICommandBuilder commandBuilder = new UICommandBuilder();
        this.applyCraftingState(commandBuilder);
        this.applyInfoText(commandBuilder);
        this.applyTabVisualState(commandBuilder);
        if (this.activeTab != PickerTab.COLOR) {
            commandBuilder.set("#FooterText.Text", this.getFooterText());
        }
        this.sendUpdate(commandBuilder, false);
    }

    /**
     * Resends state, counts and texts for the current tab without rebuilding the layout or
     * bindings.
     */
    private void refreshUiPage(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        UICommandBuilder commandBuilder = new UICommandBuilder();
        this.applyItemPreview(commandBuilder);
        this.applyInventoryCounts(commandBuilder, store, ref);
        this.applyCraftingState(commandBuilder);
        this.applyInfoText(commandBuilder);
        this.applyTabVisualState(commandBuilder);
        if (this.activeTab != PickerTab.COLOR) {
            commandBuilder.set("#FooterText.Text", this.getFooterText());
        }
        this.sendUpdate(commandBuilder, false);
    }

    /**
     * Cancels first so a pending completion cannot give an item after the page is gone, then frees
     * the lock, removes the workbench entity and resets the camera.
     */
    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        super.onDismiss(ref, store);
        this.cancelCrafting(false, null);
        this.releaseWorkbenchLock();
        SaberWorkbenchLogic.removeWorkbenchEntity(store, this.targetRef);
        this.targetRef = null;
        this.playerRef.getPacketHandler().writeNoCache(
                new SetServerCamera(ClientCameraView.Custom, false, null)
        );
    }

    @Override
    protected void close() {
        this.cancelCrafting(false, null);
        this.releaseWorkbenchLock();
        // The store comes from targetRef itself; after targetRef is nulled by an earlier dismiss,
        // a null store and ref are passed.
        SaberWorkbenchLogic.removeWorkbenchEntity(this.targetRef != null ? this.targetRef.getStore() : null, this.targetRef);
        this.targetRef = null;
        // The base close runs only after the session is cancelled and the workbench is cleaned up.
        super.close();
        this.playerRef.getPacketHandler().writeNoCache(
                new SetServerCamera(ClientCameraView.Custom, false, null)
        );
    }
}
