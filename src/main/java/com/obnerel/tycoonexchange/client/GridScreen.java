/*
 * A client screen for one grid connection block. It shows the latest status payload cached in
 * ClientExchange.grid, but only when that payload's position matches the menu's block, and sends
 * each button press to the server as a GridActionPayload carrying an action code and a value. init
 * builds every widget once. updateButtons runs at init and on every container tick; it shows or
 * hides widgets for the current tab and the owner flag and refreshes their labels. Each frame,
 * render clears the TextFit, lets the superclass draw the backdrop, the widgets and the labels
 * (renderLabels records truncated text in fit), and then draws at most one kind of tooltip.
 */
package com.obnerel.tycoonexchange.client;

import com.obnerel.tycooncalendar.api.CalendarAPI;
import com.obnerel.tycoonexchange.compat.SkillGate;
import com.obnerel.tycoonexchange.network.GridPayloads;
import com.obnerel.tycoonexchange.power.Contract;
import com.obnerel.tycoonexchange.power.GridConnectionBlockEntity;
import com.obnerel.tycoonexchange.power.GridMenu;
import com.obnerel.tycoonexchange.power.PowerMarket;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Grid panel: a tabbed screen with Overview (meters + the day-ahead
 * curve), Customers (contracts + offers) and Settings (switches, price
 * limits and the tier upgrade).
 */
public class GridScreen extends AbstractContainerScreen<GridMenu> {

    /**
     * Panel size in pixels. init stores it in imageWidth/imageHeight, and every other layout
     * constant is an offset inside this 336x222 box.
     */
    private static final int W = 336, H = 222;

    // header band
    private static final int BAND_Y = 27, BAND_H = 15, BAND_CELL = 104;
    // tabs
    private static final int TAB_Y = 46, TAB_W = 104;
    // sections
    private static final int BODY_Y = 68, LINE = 10, ROW0 = 80;
    /**
     * Overview halves: the left column spans x 6 to 176 and the right starts at 184. helpAt gives
     * no help for the 8-pixel gap between them.
     */
    private static final int COL_L = 6, COL_LW = 170, COL_R = 184, COL_RW = 146;
    // the day-ahead curve
    private static final int CURVE_X = 6, CURVE_Y = 131, CURVE_W = 324, CURVE_H = 44;
    // money panel (overview)
    private static final int MONEY_SEC = 177, MONEY_Y = 189;
    /**
     * Money panel columns: today's figures take 150 px on the left, and lifetime totals start at
     * 164 with 166 px.
     */
    private static final int MON_LW = 150, MON_R = 164, MON_RW = 166;
    // contracts
    private static final int ROW_H = 12, ROWS = 5, OFFERS = 3;
    /**
     * Top rows of the contract and offer tables. init, renderBg, render and rows each compute row
     * positions from these on their own, so changing one value moves the buttons, borders, hover
     * areas and text together.
     */
    private static final int LIST_Y = 88, OFFER_Y = 162, TABLE_W = 324;
    // status line (bottom)
    private static final int STATUS_Y = 210;
    // settings
    private static final int TEXT_W = 324;
    /**
     * The switches row. settings() draws its heading 12 px above it, at 68.
     */
    private static final int SET_SWITCH_Y = 80;
    /**
     * SET_LIMIT_SEC is the heading of the limits section and SET_LIMIT_Y the first limit row; the
     * buy ceiling row sits 18 px below it.
     */
    private static final int SET_LIMIT_SEC = 102, SET_LIMIT_Y = 114;
    /**
     * Upgrade section heading and button row; the current-tier line is drawn 11 px above the
     * button.
     */
    private static final int SET_UP_SEC = 154, SET_UP_Y = 178;

    /**
     * These indices also index TAB_KEYS and the tabs array, so the three lists must stay in the
     * same order.
     */
    private static final int OVERVIEW = 0, CUSTOMERS = 1, SETTINGS = 2;
    /**
     * Each key forms both the tab label key "tycoonexchange.grid.tab.<key>" and the tooltip key
     * "tab_<key>".
     */
    private static final String[] TAB_KEYS = {"overview", "customers", "settings"};
    /**
     * Static, so the chosen tab carries over to the next opening of this screen in the same client
     * session.
     */
    private static int tab = OVERVIEW;

    // panel colours
    private static final int PANEL = 0xFFC6C6C6, LIGHT = 0xFFFFFFFF, SHADOW = 0xFF555555,
            DARK = 0xFF1E1E1E, ROW = 0xFF2B2B2B, ROW_ALT = 0xFF333333;
    // text colours
    private static final int TEXT = 0x404040, LABEL = 0x6A6A6A, WHITE = 0xFFE0E0E0,
            GREY = 0xFF9A9A9A, GOOD = 0x2E7D32, BAD = 0xB02020,
            GOOD_LIGHT = 0xFF3FB950, BAD_LIGHT = 0xFFE5534B, WARN_LIGHT = 0xFFE3B341;
    // curve + meter colours
    private static final int BAR = 0xFF4A90D9, BAR_NOW = WARN_LIGHT, BAR_NEG = BAD_LIGHT,
            METER_BG = 0xFF9A9A9A, METER = 0xFF2E7D32, METER_SHORT = 0xFFB02020;

    /**
     * Label text for these buttons is left empty in init and set by updateButtons from the status
     * payload.
     */
    private Button sellButton, buyButton, negButton, sellMinButton, buyMaxButton, upgradeButton;

    /** What the meters say is happening, with the colour of its status dot. */
    private enum State {
        /**
         * Each entry's key is appended to "tycoonexchange.grid.state." and its colour is used for
         * both the status dot and the state text in the header band.
         */
        SHORT("short", BAD_LIGHT), NO_MONEY("no_money", BAD_LIGHT),
        FEEDING("feeding", GOOD_LIGHT), DRAWING("drawing", WARN_LIGHT),
        NEGATIVE("negative", WARN_LIGHT), LIMIT("limit", WARN_LIGHT),
        READY("ready", GREY), OFF("off", GREY);

        final String key;
        final int color;

        State(String key, int color) {
            this.key = key;
            this.color = color;
        }
    }

    /**
     * Step buttons in order: sell floor minus and plus, then buy ceiling minus and plus.
     */
    private final Button[] steps = new Button[4];
    private final Button[] cancel = new Button[ROWS];
    private final Button[] sign = new Button[OFFERS];
    private final Button[] tabs = new Button[TAB_KEYS.length];
    /** Truncates text that does not fit and shows the full text as a tooltip. */
    private final TextFit fit = new TextFit();
    // right edges of the contract table columns
    private static final int C_LOAD = 150, C_PRICE = 205, C_END = 308;

    /**
     * Setting imageWidth and imageHeight here lets super.init centre the panel and compute
     * leftPos/topPos from this size.
     */
    public GridScreen(GridMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        imageWidth = W;
        imageHeight = H;
    }

    /**
     * The action code is narrowed to a byte, so each action constant must fit in one byte. The
     * menu's block position tells the server which grid connection the action is for.
     */
    private void send(int action, int value) {
        PacketDistributor.sendToServer(new GridPayloads.GridActionPayload(menu.pos(), (byte) action, value));
    }

    @Override
    protected void init() {
        // super.init computes leftPos and topPos, so it must run before they are read below.
        super.init();
        int x = leftPos, y = topPos;
        // Tabs sit at x 8, 116 and 224, each 104 wide with 4 px between them. A click only changes
        // the static tab; updateButtons applies the new visibility.
        for (int i = 0; i < tabs.length; i++) {
            final int t = i;
            tabs[i] = addRenderableWidget(Button.builder(Component.translatable("tycoonexchange.grid.tab." + TAB_KEYS[i]),
                    b -> tab = t).bounds(x + 8 + i * (TAB_W + 4), y + TAB_Y, TAB_W, 16).build());
        }
        // contracts: cancel
        for (int i = 0; i < ROWS; i++) {
            // The loop index is copied to a final local so each lambda keeps its own row. The
            // button sits at x 317, in the 14 px the row stripes leave free.
            final int slot = i;
            cancel[i] = addRenderableWidget(Button.builder(Component.literal("x"),
                    b -> send(GridConnectionBlockEntity.CANCEL, slot))
                    .bounds(x + COL_L + TABLE_W - 13, y + LIST_Y + i * ROW_H, 12, ROW_H - 1).build());
        }
        // offers: sign
        for (int i = 0; i < OFFERS; i++) {
            // Sign buttons use the same right-edge column as the cancel buttons, one per offer
            // row.
            final int slot = i;
            sign[i] = addRenderableWidget(Button.builder(Component.literal("+"),
                    b -> send(GridConnectionBlockEntity.SIGN, slot))
                    .bounds(x + COL_L + TABLE_W - 13, y + OFFER_Y + i * ROW_H, 12, ROW_H - 1).build());
        }
        // switches
        int sy = y + SET_SWITCH_Y;
        // The three switches share the band cell width, at x 8, 116 and 224.
        sellButton = addRenderableWidget(Button.builder(Component.empty(),
                b -> send(GridConnectionBlockEntity.TOGGLE_SELL, 0)).bounds(x + 8, sy, BAND_CELL, 16).build());
        buyButton = addRenderableWidget(Button.builder(Component.empty(),
                b -> send(GridConnectionBlockEntity.TOGGLE_BUY, 0)).bounds(x + 8 + BAND_CELL + 4, sy, BAND_CELL, 16).build());
        negButton = addRenderableWidget(Button.builder(Component.empty(),
                b -> send(GridConnectionBlockEntity.TOGGLE_NEGATIVE, 0)).bounds(x + 8 + 2 * (BAND_CELL + 4), sy, BAND_CELL, 16).build());
        // sell floor / buy ceiling: display and steps
        int lw = 282, ly = y + SET_LIMIT_Y;
        // The floor display is a button with a no-op click and is made inactive below. It serves
        // as a bordered label that carries the help tooltip; the value is drawn into its message.
        sellMinButton = addRenderableWidget(Button.builder(Component.empty(), b -> {})
                .bounds(x + 8, ly, lw, 16).build());
        // The value sent is a signed step, -10 or +10, or -100/+100 while shift is held. Step
        // buttons sit at x 292 and 311 and are 17 wide, so the last one ends at 328.
        steps[0] = addRenderableWidget(Button.builder(Component.literal("-"), b -> send(GridConnectionBlockEntity.SELL_MIN, step(-10)))
                .bounds(x + 8 + lw + 2, ly, 17, 16).build());
        steps[1] = addRenderableWidget(Button.builder(Component.literal("+"), b -> send(GridConnectionBlockEntity.SELL_MIN, step(10)))
                .bounds(x + 8 + lw + 2 + 19, ly, 17, 16).build());
        // The buy ceiling row sits 18 px under the sell floor row and mirrors its layout.
        buyMaxButton = addRenderableWidget(Button.builder(Component.empty(), b -> {})
                .bounds(x + 8, ly + 18, lw, 16).build());
        steps[2] = addRenderableWidget(Button.builder(Component.literal("-"), b -> send(GridConnectionBlockEntity.BUY_MAX, step(-10)))
                .bounds(x + 8 + lw + 2, ly + 18, 17, 16).build());
        steps[3] = addRenderableWidget(Button.builder(Component.literal("+"), b -> send(GridConnectionBlockEntity.BUY_MAX, step(10)))
                .bounds(x + 8 + lw + 2 + 19, ly + 18, 17, 16).build());
        sellMinButton.active = false;
        buyMaxButton.active = false;
        // upgrade
        upgradeButton = addRenderableWidget(Button.builder(Component.empty(),
                b -> send(GridConnectionBlockEntity.UPGRADE, 0)).bounds(x + 8, y + SET_UP_Y, TEXT_W - 4, 16).build());

        // These tooltips are set once. updateButtons replaces the upgrade tooltip whenever a next
        // tier exists.
        help(sellButton, "sell");
        help(buyButton, "buy");
        help(negButton, "negative");
        help(sellMinButton, "sell_min");
        help(buyMaxButton, "buy_max");
        help(upgradeButton, "upgrade");
        // help for the tabs and the row buttons
        for (int i = 0; i < tabs.length; i++) help(tabs[i], "tab_" + TAB_KEYS[i]);
        for (Button b : cancel) help(b, "cancel");
        for (Button b : sign) help(b, "sign");
        // Called here too, so visibility and labels are right on the first frame, before any tick
        // has run.
        updateButtons();
    }

    private static void help(Button b, String key) {
        b.setTooltip(Tooltip.create(Component.translatable("tycoonexchange.grid.help." + key)));
    }

    /** The help key owning this screen pixel, so a stopped cursor anywhere
     *  on the panel can still explain itself. */
    private String helpAt(int rx, int ry) {
        // rx and ry are relative to the panel. Only the band from x 6 up to 330 (the panel less a
        // 6 px margin on each side) has area help.
        if (rx < COL_L || rx >= COL_L + W - 2 * COL_L) return null;
        // The first two band cells, x below 214, hold the two prices; the third holds the live
        // state.
        if (ry >= BAND_Y && ry < BAND_Y + BAND_H)
            return rx < COL_L + 2 * BAND_CELL ? "prices" : "state";
        if (tab == OVERVIEW) {
            boolean left = rx < COL_L + COL_LW, right = rx >= COL_R;
            // Overview rows: y 68 to 99 is the section heading and the first two rows, 100 to 119
            // the next two rows, and 120 up to the curve the last row. The right column answers
            // "flow" for all of them, and the gap between the columns gives null.
            if (ry >= BODY_Y && ry < ROW0 + 2 * LINE) return left ? "spot" : right ? "flow" : null;
            if (ry >= ROW0 + 2 * LINE && ry < ROW0 + 4 * LINE) return left ? "market" : right ? "flow" : null;
            if (ry >= ROW0 + 4 * LINE && ry < CURVE_Y) return left ? "factor" : right ? "flow" : null;
            if (ry >= CURVE_Y && ry < CURVE_Y + CURVE_H) return "curve";
            // The money block runs from 177 to just before 209: its heading, two lines and 12 px
            // of slack.
            if (ry >= MONEY_SEC && ry < MONEY_SEC + 2 * LINE + 12) return "money";
        } else if (tab == CUSTOMERS) {
            // On Customers only the headings have area help. The table rows return null, so render
            // can fall through to the per-contract tooltip.
            if (ry >= BODY_Y && ry < LIST_Y) return "contracts";
            if (ry >= OFFER_Y - 10 && ry < OFFER_Y) return "offers";
        }
        return null;
    }

    /** Shift multiplies the step by ten. */
    private static int step(int base) {
        // Shift is read at click time. For example, base -10 becomes -100 while shift is held.
        return hasShiftDown() ? base * 10 : base;
    }

    private static Component onOff(boolean v) {
        return Component.translatable(v ? "tycoonexchange.grid.on" : "tycoonexchange.grid.off");
    }

    private GridPayloads.GridStatusPayload status() {
        // ClientExchange.grid holds the last status payload received. If it belongs to another
        // block, null is returned, so the screen shows "loading" instead of another grid's data.
        GridPayloads.GridStatusPayload s = ClientExchange.grid;
        return (s != null && s.pos().equals(menu.pos())) ? s : null;
    }

    private void updateButtons() {
        GridPayloads.GridStatusPayload s = status();
        // Without a status, owner is false, so every owner-gated button goes inactive.
        boolean owner = s != null && s.settings().owner();
        // The tab that is open is disabled, which marks it as selected.
        for (int i = 0; i < tabs.length; i++) tabs[i].active = tab != i;

        boolean set = tab == SETTINGS;
        for (Button b : new Button[]{sellButton, buyButton, negButton,
                steps[0], steps[1], steps[2], steps[3]}) {
            b.active = owner;
            b.visible = set;
        }
        sellMinButton.visible = set;
        buyMaxButton.visible = set;
        upgradeButton.visible = set;
        for (int i = 0; i < ROWS; i++) {
            // Cancel buttons show only for filled rows. With 2 contracts, rows 0 and 1 show and 2
            // to 4 stay hidden.
            cancel[i].visible = tab == CUSTOMERS && s != null && i < s.contracts().size();
            cancel[i].active = owner;
        }
        for (int i = 0; i < OFFERS; i++) {
            sign[i].visible = tab == CUSTOMERS && s != null && i < s.offers().size();
            // No point offering what cannot be taken
            sign[i].active = owner && s.contracts().size() < s.rules().maxContracts();
        }
        // With no status, the labels keep their last text; only the upgrade button is forced
        // inactive.
        if (s == null) {
            upgradeButton.active = false;
            return;
        }
        GridPayloads.Settings st = s.settings();
        // Skill-gated tiers say why they are locked, not just the price
        boolean skillOk = s.rules().nextCost() < 0
                || SkillGate.allowed(minecraft.player, st.tier() + 1);
        upgradeButton.active = owner && s.rules().nextCost() >= 0 && skillOk;
        sellButton.setMessage(Component.translatable("tycoonexchange.grid.sell", onOff(st.sell())));
        buyButton.setMessage(Component.translatable("tycoonexchange.grid.buy", onOff(st.buy())));
        negButton.setMessage(Component.translatable(st.stopOnNegative()
                ? "tycoonexchange.grid.negative_stop" : "tycoonexchange.grid.negative_pay"));
        // Integer.MIN_VALUE stands for "no floor" and Integer.MAX_VALUE below for "no ceiling";
        // each gets its own label instead of a dollar value.
        sellMinButton.setMessage(st.sellMin() == Integer.MIN_VALUE
                ? Component.translatable("tycoonexchange.grid.sell_min_none")
                : Component.translatable("tycoonexchange.grid.sell_min", "$" + st.sellMin()));
        buyMaxButton.setMessage(st.buyMax() == Integer.MAX_VALUE
                ? Component.translatable("tycoonexchange.grid.buy_max_none")
                : Component.translatable("tycoonexchange.grid.buy_max", "$" + st.buyMax()));
        int next = st.tier() + 1;
        // Three outcomes: top tier, locked by skill, or the price of the next tier. TextFit.pick
        // gets the button width less 6 px of padding and a builder whose flag is passed on to
        // TextFit.money.
        upgradeButton.setMessage(s.rules().nextCost() < 0
                ? Component.translatable("tycoonexchange.grid.top_tier")
                : !skillOk
                ? Component.translatable("tycoonexchange.grid.upgrade_locked", PowerMarket.tierName(next))
                : TextFit.pick(font, upgradeButton.getWidth() - 6,
                        p -> Component.translatable("tycoonexchange.grid.upgrade",
                                PowerMarket.tierName(next), TextFit.money(s.rules().nextCost(), p))));
        if (s.rules().nextCost() >= 0) {
            // The help text is followed by a blank line and the next tier's power, market size and
            // contract limit, taken from PowerMarket for tier + 1.
            upgradeButton.setTooltip(Tooltip.create(Component.translatable("tycoonexchange.grid.help.upgrade")
                    .append("\n\n").append(Component.translatable("tycoonexchange.grid.upgrade_next",
                            fe(PowerMarket.tierPower(next)), fe(PowerMarket.tierMarket(next)),
                            PowerMarket.tierContracts(next)))));
        }
    }

    @Override
    protected void containerTick() {
        // Runs every client tick, so new status payloads and tab changes show up on the buttons
        // within one tick.
        super.containerTick();
        updateButtons();
    }

    // ── formatting (shared with the Broker) ────────────────────────────────

    static String compact(double v) {
        // Delegates to the Broker screen so both screens format numbers the same way.
        return BrokerScreen.compact(v);
    }

    /** Compact FE amount with k/M suffixes. */
    static String fe(long v) {
        // Thresholds are tested on the magnitude, so a negative amount gets the same precision as
        // a positive one. For example, 150,000,000 gives "150M", 12,345,678 gives "12.3M",
        // 1,234,567 gives "1.23M", 12,345 gives "12.3k" and 9,999 gives "9,999".
        long a = Math.abs(v);
        if (a >= 100_000_000) return String.format(Locale.ROOT, "%.0fM", v / 1e6);
        if (a >= 10_000_000) return String.format(Locale.ROOT, "%.1fM", v / 1e6);
        if (a >= 1_000_000) return String.format(Locale.ROOT, "%.2fM", v / 1e6);
        if (a >= 10_000) return String.format(Locale.ROOT, "%.1fk", v / 1e3);
        return String.format(Locale.ROOT, "%,d", v);
    }

    /** $/kWh for the header band — precision scales with the magnitude. */
    private static String perKwh(double usdPerKwh) {
        // The pattern is chosen from the magnitude and the sign is written before the dollar sign.
        // For example, 150 gives "$150", 1.5 gives "$1.50", 0.25 gives "$0.250" and -0.004 gives
        // "-$0.00400".
        double a = Math.abs(usdPerKwh);
        String pattern = a >= 100 ? "%.0f" : a >= 1 ? "%.2f" : a >= 0.01 ? "%.3f" : "%.5f";
        return (usdPerKwh < 0 ? "-$" : "$") + String.format(Locale.ROOT, pattern, a);
    }

    /** Energy in kWh, MWh or GWh. */
    private static String energy(long fe) {
        // Converts FE to kWh through PowerMarket.FE_PER_KWH, then picks the unit. For example,
        // 2,500,000 kWh gives "2.50 GWh", 1,500 gives "1.5 MWh", 42 gives "42 kWh" and 3.14159
        // gives "3.14 kWh".
        double kwh = (double) fe / PowerMarket.FE_PER_KWH;
        if (kwh >= 1e6) return String.format(Locale.ROOT, "%.2f GWh", kwh / 1e6);
        if (kwh >= 1e3) return String.format(Locale.ROOT, "%.1f MWh", kwh / 1e3);
        if (kwh >= 10) return String.format(Locale.ROOT, "%.0f kWh", kwh);
        return String.format(Locale.ROOT, "%.2f kWh", kwh);
    }

    private static String pct(double v) {
        // Whole numbers from 10 up and for exactly zero, one decimal otherwise. For example, 12.3
        // gives "12", 5.67 gives "5.7" and 0 gives "0".
        return String.format(Locale.ROOT, (v >= 10 || v == 0) ? "%.0f" : "%.1f", v);
    }

    /** The single composed meter state, by priority (debt is shown
     *  separately). */
    private static State stateOf(GridPayloads.GridStatusPayload s) {
        // Checks run in priority order and the first match wins. For example, a shortfall shows
        // SHORT even while selling.
        GridPayloads.Settings st = s.settings();
        GridPayloads.Now n = s.now();
        if (n.rateShort() > 0) return State.SHORT;
        // NO_MONEY applies only with buying switched on, no money, and no selling at this moment.
        if (st.buy() && st.noMoney() && !n.selling()) return State.NO_MONEY;
        // Selling with nothing consumed, by the exchange or by customers, counts as READY, not
        // FEEDING.
        if (n.selling()) return (n.rateExchange() + n.rateDelivered() > 0)
                ? State.FEEDING : State.READY;
        if (n.buying()) return State.DRAWING;
        // Selling is enabled but not happening. The negative-price stop comes before the sell
        // floor, so below-floor negative prices show NEGATIVE.
        if (st.sell()) {
            if (n.spot() < 0 && st.stopOnNegative()) return State.NEGATIVE;
            if (st.sellMin() != Integer.MIN_VALUE && n.spot() < st.sellMin()) return State.LIMIT;
            return State.READY;
        }
        return State.OFF;
    }

    // ── backdrop ───────────────────────────────────────────────────────────

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        // Flat panel with a one-pixel bevel: light top and left edges, shadow bottom and right
        // edges.
        g.fill(x, y, x + W, y + H, PANEL);
        g.fill(x, y, x + W, y + 1, LIGHT);
        g.fill(x, y, x + 1, y + H, LIGHT);
        g.fill(x, y + H - 1, x + W, y + H, SHADOW);
        g.fill(x + W - 1, y, x + W, y + H, SHADOW);

        g.fill(x + COL_L, y + BAND_Y, x + W - COL_L, y + BAND_Y + BAND_H, ROW);
        // Dividers at x 110 and 214 split the header band into its three 104 px cells, inset 2 px
        // from the band's top and bottom.
        for (int c = 1; c <= 2; c++) {
            int dx = x + COL_L + c * BAND_CELL;
            g.fill(dx, y + BAND_Y + 2, dx + 1, y + BAND_Y + BAND_H - 2, SHADOW);
        }
        // Separator line under the tab buttons, at y 64.
        g.fill(x + COL_L, y + TAB_Y + 18, x + W - COL_L, y + TAB_Y + 19, SHADOW);

        if (tab == OVERVIEW) {
            // The day-ahead curve sits on an inset dark panel
            g.fill(x + CURVE_X, y + CURVE_Y, x + CURVE_X + CURVE_W, y + CURVE_Y + CURVE_H, DARK);
        } else if (tab == CUSTOMERS) {
            // a border behind each list
            g.fill(x + COL_L, y + LIST_Y - 1, x + COL_L + TABLE_W, y + LIST_Y + ROWS * ROW_H, SHADOW);
            // One pixel above and below the stripes shows as a dark frame, because the stripes are
            // one pixel shorter than ROW_H.
            g.fill(x + COL_L, y + OFFER_Y - 1, x + COL_L + TABLE_W, y + OFFER_Y + OFFERS * ROW_H, SHADOW);
        }
    }

    // ── tooltip surfaces ───────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super.render calls renderLabels, which records this frame's truncated text in fit.
        // Clearing first keeps entries from the previous frame from producing tooltips.
        fit.clear();
        super.render(g, mouseX, mouseY, partialTick);
        GridPayloads.GridStatusPayload s = status();
        // Without a status there are no tooltips beyond the widgets' own.
        if (s == null) return;
        int rx = mouseX - leftPos, ry = mouseY - topPos;
        // Area help first, then truncated text, then the contract rows
        String help = helpAt(rx, ry);
        // Area help takes priority; returning here keeps a truncated-text or contract tooltip from
        // drawing over it.
        if (help != null) {
            g.renderTooltip(font, font.split(Component.translatable(
                    "tycoonexchange.grid.help." + help), 220), mouseX, mouseY);
            return;
        }
        fit.renderTooltip(g, font, mouseX, mouseY, leftPos, topPos);
        List<GridPayloads.ContractRow> list = null;
        int i = -1;
        // The last 14 px of each table row are left out, so hovering a cancel or sign button shows
        // that button's tooltip instead.
        if (tab == CUSTOMERS && rx >= COL_L && rx < COL_L + TABLE_W - 14) {
            if (ry >= LIST_Y && ry < LIST_Y + ROWS * ROW_H) {
                list = s.contracts();
                // Row index from the offset. For example, ry 100 gives (100 - 88) / 12 = 1, the
                // second contract.
                i = (ry - LIST_Y) / ROW_H;
            } else if (ry >= OFFER_Y && ry < OFFER_Y + OFFERS * ROW_H) {
                list = s.offers();
                i = (ry - OFFER_Y) / ROW_H;
            }
        }
        // Hovering an empty row shows nothing. i is never negative here, because list is set only
        // together with i.
        if (list != null && i < list.size()) {
            GridPayloads.ContractRow c = list.get(i);
            // Contract.KINDS maps the kind number to a key used for both the name and the ".desc"
            // line. The tooltip shows the price with two decimals and the end day, an epoch day,
            // formatted by the calendar API.
            g.renderTooltip(font, List.of(
                    Component.translatable("tycoonexchange.customer." + Contract.KINDS[c.kind()]),
                    Component.translatable("tycoonexchange.customer." + Contract.KINDS[c.kind()] + ".desc"),
                    Component.translatable("tycoonexchange.grid.contract_tip",
                            fe(c.size()), String.format(Locale.ROOT, "%.2f", c.price()),
                            CalendarAPI.formatShort(LocalDate.ofEpochDay(c.endDay())))),
                    Optional.empty(), mouseX, mouseY);
        }
    }

    // ── labels ─────────────────────────────────────────────────────────────

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Coordinates in this method are relative to the panel's top-left corner.
        GridPayloads.GridStatusPayload s = status();
        if (s == null) {
            // Until a status for this block arrives, only the title and a loading line are drawn.
            fit.draw(g, font, title, 6, 6, TEXT_W, TEXT);
            g.drawString(font, Component.translatable("tycoonexchange.broker.loading"), 6, 20, TEXT, false);
            return;
        }
        GridPayloads.Settings st = s.settings();
        GridPayloads.Now n = s.now();
        GridPayloads.Rules r = s.rules();
        GridPayloads.Totals t = s.totals();

        // Title left, tier right — the title gets what the tier leaves.
        Component tier = Component.translatable("tycoonexchange.grid.tier",
                PowerMarket.tierName(st.tier()), fe(r.tierPower()));
        // The tier text is right-aligned to x 330 with at most 234 px. The x this returns bounds
        // the title, which keeps an 8 px gap. For example, a tier at x 230 leaves the title 216
        // px.
        int tierX = fit.drawRight(g, font, tier, 330, 6, 234, TEXT);
        fit.draw(g, font, title, 6, 6, tierX - 8 - 6, TEXT);

        Component when = Component.translatable("tycoonexchange.grid.when",
                CalendarAPI.formatShort(LocalDate.ofEpochDay(n.day())), n.hour());
        // Same split on the second line: date and hour on the right, owner name on the left in
        // whatever width remains.
        int whenX = fit.drawRight(g, font, when, W - COL_L, 16, 284, LABEL);
        Component owner = Component.translatable("tycoonexchange.grid.owner", st.ownerName());
        fit.draw(g, font, owner, 6, 16, whenX - 8 - 6, LABEL);

        // The header band: what exchanging pays, what refilling costs,
        // plus the live state.
        double share = n.market() > 0 ? (double) n.rateExchange() / n.market() : 0;
        // The spot price per MWh divided by 1000 gives a price per kWh, scaled by the merit factor
        // for our share, less the sell fee, times the tier multiplier. For example, spot 80,
        // factor 1, fee 0.01 and multiplier 1 give 0.07, shown as "$0.070".
        double sellKwh = (n.spot() / 1000.0 * PowerMarket.meritFactor(share)
                - r.sellFee()) * r.multiplier();
        // The cost of drawing adds the buy fee instead and has no merit factor.
        double drawKwh = (n.spot() / 1000.0 + r.buyFee()) * r.multiplier();
        int by = BAND_Y + 4;
        bandCell(g, COL_L, by, BAND_CELL, Component.translatable("tycoonexchange.grid.band_get"),
                Component.translatable("tycoonexchange.grid.per_kwh", perKwh(sellKwh)),
                sellKwh < 0 ? BAD_LIGHT : GOOD_LIGHT);
        bandCell(g, COL_L + BAND_CELL, by, BAND_CELL, Component.translatable("tycoonexchange.grid.band_pay"),
                Component.translatable("tycoonexchange.grid.per_kwh", perKwh(drawKwh)), WHITE);
        State state = stateOf(s);
        int sx = COL_L + 2 * BAND_CELL;
        // A 5x5 status dot in the third band cell, 5 px in from its divider.
        g.fill(sx + 5, by + 2, sx + 10, by + 7, state.color);  // status dot
        fit.draw(g, font, Component.translatable("tycoonexchange.grid.state." + state.key),
                sx + 14, by, W - COL_L - sx - 18, state.color);

        // The default branch covers OVERVIEW.
        switch (tab) {
            case CUSTOMERS -> customers(g, s);
            case SETTINGS -> settings(g, s);
            default -> overview(g, s, share);
        }
        // Bottom line: not owner > debt > no money > recent result.
        if (!st.owner()) {
            fit.draw(g, font, Component.translatable("tycoonexchange.grid.not_owner_hint"),
                    6, STATUS_Y, TEXT_W, BAD);
        } else if (t.debt() >= 100) {
            fit.draw(g, font, TextFit.pick(font, TEXT_W,
                            p -> Component.translatable("tycoonexchange.grid.state_debt",
                                    TextFit.money(t.debt(), p))),
                    6, STATUS_Y, TEXT_W, BAD);
        } else if (st.noMoney()) {
            fit.draw(g, font, Component.translatable("tycoonexchange.grid.state_no_money"),
                    6, STATUS_Y, TEXT_W, BAD);
        } else if (ClientExchange.result != null
                && System.currentTimeMillis() - ClientExchange.resultAt < 6_000) {
            fit.draw(g, font, ClientExchange.result, 6, STATUS_Y, TEXT_W,
                    ClientExchange.resultOk ? GOOD : BAD);
        }
    }

    /** Band cells are value-sized, bounded by a full cell. */
    private void bandCell(GuiGraphics g, int x, int y, int w,
                          Component label, Component value, int color) {
        // The value's width is capped at a full cell less 8 px. The label gets what remains less
        // 12 px, and the value starts 4 px after the label width that fit.draw returns. For
        // example, w 104 with a 40 px value leaves the label 52 px.
        int vw = Math.min(font.width(value.getString()), w - 8);
        int lw = fit.draw(g, font, label, x + 4, y, w - vw - 12, GREY);
        fit.draw(g, font, value, x + 4 + lw + 4, y, w - lw - 12, color);
    }

    /** Value-sized rows: the label gets the room the value leaves,
     *  the value truncates only beyond its own bound. */
    private void pair(GuiGraphics g, int x, int y, int w,
                      Component label, Component value, int color) {
        // The label gets at most w - vw - 6 px, and the value is right-aligned to x + w. For
        // example, a 170 px column with a 60 px value leaves the label 104 px.
        int vw = Math.min(font.width(value.getString()), w - 4);
        fit.draw(g, font, label, x, y, w - vw - 6, LABEL);
        fit.drawRight(g, font, value, x + w, y, w - 4, color);
    }

    private void section(GuiGraphics g, int x, int y, int w, Component text) {
        fit.draw(g, font, text, x, y, w, TEXT);
        // One-pixel underline right below the 10 px heading line.
        g.fill(x, y + 10, x + w, y + 11, SHADOW);
    }

    // ── overview: the meters + the day-ahead curve ────────────────────────

    private void overview(GuiGraphics g, GridPayloads.GridStatusPayload s, double share) {
        GridPayloads.Now n = s.now();
        GridPayloads.Rules r = s.rules();
        GridPayloads.Totals t = s.totals();

        // Grid + exchange readings — left half
        section(g, COL_L, BODY_Y, COL_LW, Component.translatable("tycoonexchange.grid.sec_exchange"));
        int y = ROW0;
        Component src = Component.translatable(n.realData()
                ? "tycoonexchange.grid.data_real" : "tycoonexchange.grid.data_model");
        // The label names the data source, real data or the model; a negative spot price turns the
        // value red.
        pair(g, COL_L, y, COL_LW, Component.translatable("tycoonexchange.grid.lbl_dayahead", src),
                Component.translatable("tycoonexchange.grid.val_per_mwh", String.format(Locale.ROOT, "%.2f", n.spot())),
                n.spot() < 0 ? BAD : TEXT);
        y += LINE;
        pair(g, COL_L, y, COL_LW, Component.translatable("tycoonexchange.grid.lbl_eur"),
                Component.translatable("tycoonexchange.grid.val_eur",
                        String.format(Locale.ROOT, "%.2f", n.eur()), String.format(Locale.ROOT, "%.3f", n.usdPerEur())),
                TEXT);
        y += LINE;
        pair(g, COL_L, y, COL_LW, Component.translatable("tycoonexchange.grid.lbl_market"),
                Component.translatable("tycoonexchange.grid.val_fe", fe(n.market())), TEXT);
        y += LINE;
        pair(g, COL_L, y, COL_LW, Component.translatable("tycoonexchange.grid.lbl_share"),
                Component.translatable("tycoonexchange.grid.val_share", pct(share * 100), pct(PowerMarket.meritFactor(share) * 100)),
                share >= 0.99 ? BAD : TEXT);
        y += LINE;
        pair(g, COL_L, y, COL_LW, Component.translatable("tycoonexchange.grid.lbl_factor"),
                Component.translatable("tycoonexchange.grid.val_factor", String.format(Locale.ROOT, "%.0f", r.multiplier())), TEXT);

        // Power delivery — right half
        section(g, COL_R, BODY_Y, COL_RW, Component.translatable("tycoonexchange.grid.sec_power"));
        y = ROW0;
        // Everything taken in this tick, by the exchange plus customer deliveries, measured
        // against the tier's power.
        long consumed = n.rateExchange() + n.rateDelivered();
        pair(g, COL_R, y, COL_RW, Component.translatable("tycoonexchange.grid.lbl_in"),
                Component.translatable("tycoonexchange.grid.val_of", fe(consumed), fe(r.tierPower())), TEXT);
        y += LINE;
        boolean shortfall = n.rateShort() > 0;
        // "None" only when there is no demand and nothing was delivered.
        Component cval = (n.demand() <= 0 && n.rateDelivered() <= 0)
                ? Component.translatable("tycoonexchange.grid.val_none")
                : Component.translatable("tycoonexchange.grid.val_of", fe(n.rateDelivered()), fe(n.demand()));
        pair(g, COL_R, y, COL_RW,
                Component.translatable(shortfall ? "tycoonexchange.grid.lbl_customers_short"
                        : "tycoonexchange.grid.lbl_customers", fe(n.rateShort())), cval,
                shortfall ? BAD : TEXT);
        y += LINE;
        pair(g, COL_R, y, COL_RW, Component.translatable("tycoonexchange.grid.lbl_exchange"),
                Component.translatable("tycoonexchange.grid.val_fe", fe(n.rateExchange())), TEXT);
        y += LINE;
        pair(g, COL_R, y, COL_RW, Component.translatable("tycoonexchange.grid.lbl_draw"),
                Component.translatable("tycoonexchange.grid.val_fe", fe(n.rateOut())),
                n.rateOut() > 0 ? GOOD : TEXT);
        // The load meter
        y += 12;
        // At least 1, so a tier power of 0 cannot cause a division by zero.
        long cap = Math.max(1, r.tierPower());
        g.fill(COL_R, y, COL_R + COL_RW, y + 5, METER_BG);
        // Filled width in proportion to load, clamped to the 146 px bar. For example, 500 of 1000
        // gives 73 px. The red shortfall part below is clamped to the width left: a shortfall of
        // 800 would need 116 px but gets 73.
        int met = (int) Math.min(COL_RW, COL_RW * consumed / cap);
        int bad = (int) Math.min(COL_RW - met, COL_RW * n.rateShort() / cap);
        g.fill(COL_R, y, COL_R + met, y + 5, METER);
        g.fill(COL_R + met, y, COL_R + met + bad, y + 5, METER_SHORT);

        // The day-ahead price curve
        renderCurve(g, n.curve(), n.hour());

        // ── Money: today on the left, lifetime totals on the right ──
        section(g, 6, MONEY_SEC, MON_LW, Component.translatable("tycoonexchange.grid.sec_today"));
        section(g, MON_R, MONEY_SEC, MON_RW, Component.translatable("tycoonexchange.grid.sec_total"));
        y = MONEY_Y;
        // Width budgets the money values must fit into when TextFit.pick builds them.
        final int gap = 6, VAL = 96, TOT = 74;
        // Sold includes energy delivered to customers, and bought below includes shortfall energy.
        pair(g, 6, y, MON_LW, Component.translatable("tycoonexchange.grid.lbl_sold"),
                TextFit.pick(font, VAL, p -> Component.translatable("tycoonexchange.grid.val_energy_money",
                        energy(t.todaySoldFe() + t.todayDeliveredFe()), TextFit.money(t.todayEarned(), p))), GOOD);
        pair(g, 6, y + LINE, MON_LW, Component.translatable("tycoonexchange.grid.lbl_bought"),
                TextFit.pick(font, VAL, p -> Component.translatable("tycoonexchange.grid.val_energy_money",
                        energy(t.todayShortFe() + t.todayBoughtFe()), TextFit.money(t.todaySpent(), p))),
                t.todaySpent() > 0 ? BAD : TEXT);
        long net = t.totalEarned() - t.totalSpent();
        pair(g, MON_R, y, MON_RW, Component.translatable("tycoonexchange.grid.lbl_net"),
                TextFit.pick(font, 126, p -> Component.literal(TextFit.money(net, p))),
                net < 0 ? BAD : GOOD);
        // Earned and spent totals; the label shortens when they need the room.
        Component total = TextFit.pick(font, TOT, p -> Component.translatable("tycoonexchange.grid.val_total",
                TextFit.money(t.totalEarned(), p), TextFit.money(t.totalSpent(), p)));
        // The label gets the panel width less the gap and the totals' width; the builder's flag
        // switches it to the short label key.
        pair(g, MON_R, y + LINE, MON_RW,
                TextFit.pick(font, MON_RW - gap - font.width(total.getString()),
                        p -> Component.translatable(p ? "tycoonexchange.grid.lbl_total_short"
                                : "tycoonexchange.grid.lbl_total")),
                total, TEXT);
    }

    // ── customers: contracts + offers ─────────────────────────────────────

    private void customers(GuiGraphics g, GridPayloads.GridStatusPayload s) {
        GridPayloads.Rules r = s.rules();
        // Contract count against the limit on the left and the balancing figure on the right, each
        // capped at 162 px.
        fit.draw(g, font, Component.translatable("tycoonexchange.grid.contracts",
                        s.contracts().size(), r.maxContracts()), 6, BODY_Y, TEXT_W - 162, TEXT);
        fit.drawRight(g, font, Component.translatable("tycoonexchange.grid.balancing",
                String.format(Locale.ROOT, "%.0f", r.balancing())), W - COL_L, BODY_Y, TEXT_W - 162, LABEL);

        columns(g, BODY_Y + 10);
        rows(g, s.contracts(), COL_L, LIST_Y, ROWS, "tycoonexchange.grid.no_contracts");
        fit.draw(g, font, Component.translatable("tycoonexchange.grid.offers"), 6, OFFER_Y - 10, TEXT_W, TEXT);
        rows(g, s.offers(), COL_L, OFFER_Y, OFFERS, "tycoonexchange.grid.no_offers");
    }

    private void columns(GuiGraphics g, int y) {
        g.drawString(font, Component.translatable("tycoonexchange.grid.col_customer"), COL_L + 2, y, LABEL, false);
        fit.drawRight(g, font, Component.translatable("tycoonexchange.grid.col_load"), COL_L + C_LOAD, y, 60, LABEL);
        fit.drawRight(g, font, Component.translatable("tycoonexchange.grid.col_price"), COL_L + C_PRICE, y, 50, LABEL);
        fit.drawRight(g, font, Component.translatable("tycoonexchange.grid.col_until"), COL_L + C_END, y, 90, LABEL);
    }

    private void rows(GuiGraphics g, List<GridPayloads.ContractRow> list,
                      int x, int top, int max, String emptyKey) {
        // All max stripes are drawn even for an empty list; the empty message appears only on the
        // first row, which only happens when the list is empty.
        for (int i = 0; i < max; i++) {
            int y = top + i * ROW_H;
            // Stripes alternate colour and stop 14 px short of the table edge, where the buttons
            // sit.
            g.fill(x, y, x + TABLE_W - 14, y + ROW_H - 1, i % 2 == 0 ? ROW : ROW_ALT);
            if (i >= list.size()) {
                if (i == 0) g.drawString(font, TextFit.cut(font, Component.translatable(emptyKey).getString(), TABLE_W - 4),
                        x + 2, y + 2, 0x909090, false);
                continue;
            }
            GridPayloads.ContractRow c = list.get(i);
            // The customer name is cut to 100 px (COL_RW - 46). The other columns are
            // right-aligned to the C_LOAD, C_PRICE and C_END offsets.
            g.drawString(font, TextFit.cut(font, Component.translatable("tycoonexchange.customer." + Contract.KINDS[c.kind()]).getString(),
                    COL_RW - 46), x + 2, y + 2, WHITE, false);
            right(g, fe(c.size()), x + C_LOAD, y + 2, WHITE);
            // The price is rounded to whole dollars here, while the row tooltip shows two
            // decimals.
            right(g, "$" + String.format(Locale.ROOT, "%.0f", c.price()), x + C_PRICE, y + 2, WHITE);
            right(g, CalendarAPI.formatShort(LocalDate.ofEpochDay(c.endDay())).getString(), x + C_END, y + 2, GREY);
        }
    }

    private void right(GuiGraphics g, String s, int rx, int y, int color) {
        // Right-aligns by starting the text its own width before rx.
        g.drawString(font, s, rx - font.width(s), y, color, false);
    }

    // ── settings ──────────────────────────────────────────────────────────

    private void settings(GuiGraphics g, GridPayloads.GridStatusPayload s) {
        GridPayloads.Rules r = s.rules();
        // Only headings and the current-tier line are drawn here; the controls are the buttons
        // created in init.
        int x = COL_L + 2;
        section(g, x, SET_SWITCH_Y - 12, TEXT_W - 4, Component.translatable("tycoonexchange.grid.settings_switches"));
        section(g, x, SET_LIMIT_SEC, TEXT_W - 4, Component.translatable("tycoonexchange.grid.settings_limits"));
        section(g, x, SET_UP_SEC, TEXT_W - 4, Component.translatable("tycoonexchange.grid.settings_upgrade"));
        fit.draw(g, font, Component.translatable("tycoonexchange.grid.tier_now",
                fe(r.tierPower()), fe(r.tierMarket()), r.maxContracts()), x, SET_UP_Y - 11, TEXT_W - 4, LABEL);
    }

    // ── the day-ahead curve ───────────────────────────────────────────────

    private void renderCurve(GuiGraphics g, float[] curve, int hour) {
        // lo starts at 0 and hi at 1, so the scale always includes zero and hi - lo is at least 1,
        // which rules out division by zero.
        float lo = 0, hi = 1;
        for (float v : curve) { lo = Math.min(lo, v); hi = Math.max(hi, v); }
        // The bars use a 22 px band, leaving 11 px above for the title and range and 11 px below
        // for hour labels.
        int top = CURVE_Y + 11, h = CURVE_H - 22;
        // Y of the zero line. For example, hi 100, lo -20 and h 22 give 100 / 120 * 22, about
        // 18.3, so the line sits 18 px below the top.
        int zero = top + Math.round(hi / (hi - lo) * h);
        // 24 bars of 13 px take 312 px, so x0 = 6 + (324 - 312) / 2 = 12 centres them.
        int bw = 13, x0 = COL_L + (CURVE_W - bw * 24) / 2;
        // Reads curve[0] to curve[23], so the curve must hold at least 24 hourly values.
        for (int i = 0; i < 24; i++) {
            float v = curve[i];
            int bx = x0 + i * bw + 1;
            // yv is the top of the positive part and yz the bottom of the negative part. Each bar
            // runs from its value to the zero line and is at least 1 px tall.
            int yv = top + Math.round((hi - Math.max(v, 0)) / (hi - lo) * h);
            int yz = top + Math.round((hi - Math.min(v, 0)) / (hi - lo) * h);
            // The current hour's bar is highlighted; otherwise negative prices use the negative
            // colour.
            int color = i == hour ? BAR_NOW : (v < 0 ? BAR_NEG : BAR);
            g.fill(bx, Math.min(yv, zero), bx + bw - 2, Math.max(yz, zero + 1), color);
        }
        g.fill(COL_L, zero, COL_L + CURVE_W, zero + 1, METER_BG);
        g.drawString(font, Component.translatable("tycoonexchange.grid.curve_title"), CURVE_X + 3, CURVE_Y + 2, METER_BG, false);
        // price range of the curve, top right
        fit.drawRight(g, font, Component.translatable("tycoonexchange.grid.curve_range",
                        String.format(Locale.ROOT, "%.0f", hi), String.format(Locale.ROOT, "%.0f", lo)),
                COL_L + CURVE_W - 3, CURVE_Y + 2, 162, METER_BG);

        int ly = CURVE_Y + CURVE_H - 9;
        // Hour labels at 0, 6, 12 and 18, each at the left edge of its bar; "24h" is right-aligned
        // to the end of the last bar.
        for (int i = 0; i < 24; i += 6) {
            g.drawString(font, i + "h", x0 + i * bw + 1, ly, METER_BG, false);
        }
        g.drawString(font, "24h", x0 + 24 * bw - font.width("24h"), ly, METER_BG, false);
    }
}
