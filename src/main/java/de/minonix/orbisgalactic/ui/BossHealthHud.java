package de.minonix.orbisgalactic.ui;

import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

public class BossHealthHud extends CustomUIHud {

    private String bossName;

    /**
     * Constructor for the Boss Health HUD
     *
     * @param playerRef PlayerRef of the player who will see the HUD
     * @param bossName  Name of the boss shown in the HUD
     */
    public BossHealthHud(@Nonnull PlayerRef playerRef, String bossName) {
        super(playerRef, "BossHealthHud");
        this.bossName = bossName;
    }

    @Override
    public void build(@Nonnull UICommandBuilder uiCommandBuilder) {
        uiCommandBuilder.append("Hud/BossHealthBar.ui");
        uiCommandBuilder.set("#BossName.Text", bossName);
    }

    /**
     * Updates the boss health bar
     *
     * @param percentage Value for the health bar
     */
    public void updateHealth(float percentage) {
        UICommandBuilder update = new UICommandBuilder();
        update.set("#HealthBar.Value", percentage);
        this.update(false, update);
    }

}
