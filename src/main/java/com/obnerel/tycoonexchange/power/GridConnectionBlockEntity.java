package com.obnerel.tycoonexchange.power;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonexchange.Config;
import com.obnerel.tycoonexchange.compat.SkillGate;
import com.obnerel.tycoonexchange.network.GridNetwork;
import com.obnerel.tycoonexchange.registry.ModBlockEntities;
import com.obnerel.tycoonexchange.registry.ModComponents;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * A metering point between a player's machines and the grid. Energy received is sold through the
 * owner's shared account; when buying, energy is drawn into a buffer, paid at the spot price, and
 * pushed to neighbouring blocks.
 */
public class GridConnectionBlockEntity extends BlockEntity {

    public static final int OFF_LOW = Integer.MIN_VALUE;
    public static final int OFF_HIGH = Integer.MAX_VALUE;

    AccountId owner;
    String ownerName = "";
    /** The player who placed the connection; null when unknown, in which case the owner's id is used. */
    UUID placer;

    int tier;
    boolean sell = true;
    boolean buy;
    boolean stopOnNegative = true;
    /** Lowest spot price to sell at and highest to buy at; OFF_LOW / OFF_HIGH disable the limit. */
    int sellMin = OFF_LOW;
    int buyMax = OFF_HIGH;
    long buffer;
    /** What the buffer cost, in cents. */
    double bufferCost;
    /** Economic state from an older save, merged into the shared account on first access. */
    private CompoundTag legacy;
    /** Fee computed by the last cancellation. */
    long lastCancelFee;

    private long receivedThisTick;
    private long windowOut;
    long rateOut;
    private int ticks;

    public long lastCancelFee() {
        return lastCancelFee;
    }

    private final IEnergyStorage energy = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int toReceive, boolean simulate) {
            GridAccount a = account();
            if (toReceive <= 0 || a == null) return 0;
            MinecraftServer server = level.getServer();
            GridAccounts.Person person = GridAccounts.person(server, person());
            boolean selling = sellingNow();
            // Limited by the tier's per-tick power and by what the account can still take.
            long room = Math.min(
                    PowerMarket.tierPower(tier) - receivedThisTick,
                    a.room(server, person, tier, selling));
            // The result is clamped to zero, because either limit can already be used up or
            // negative.
            int accepted = (int) Math.max(0, Math.min(toReceive, room));
            if (!simulate && accepted > 0) {
                receivedThisTick += accepted;
                // The part of this that returns power drawn within the ledger window.
                long returned = Math.min(accepted, GridAccounts.ledgerOpen(server, owner, person()));
                if (returned > 0) GridAccounts.ledgerReturn(server, owner, person(), returned);
                a.accept(person, tier, accepted, returned, selling);
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int toExtract, boolean simulate) {
            if (toExtract <= 0 || !buy) return 0;
            int out = (int) Math.min(toExtract, buffer);
            if (!simulate) takeFromBuffer(out);
            return out;
        }

        public int getEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, buffer);
        }

        public int getMaxEnergyStored() {
            // The buffer holds two ticks of the tier's power.
            return (int) Math.min(Integer.MAX_VALUE, PowerMarket.tierPower(tier) * 2L);
        }

        public boolean canExtract() {
            return buy;
        }

        @Override
        public boolean canReceive() {
            GridAccount a = account();
            return a != null && receivedThisTick < PowerMarket.tierPower(tier)
                    && a.room(level.getServer(), GridAccounts.person(level.getServer(), person()), tier, sellingNow()) > 0;
        }
    };

    public static final int TOGGLE_SELL = 0;
    public static final int TOGGLE_BUY = 1;
    public static final int TOGGLE_NEGATIVE = 2;
    public static final int SELL_MIN = 3;
    public static final int BUY_MAX = 4;
    public static final int UPGRADE = 5;
    public static final int SIGN = 6;
    public static final int CANCEL = 7;

    public GridConnectionBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GRID_CONNECTION.get(), pos, state);
    }

    public IEnergyStorage energy() {
        return energy;
    }

    public int tier() {
        return tier;
    }

    public AccountId owner() {
        return owner;
    }

    public GridAccount account() {
        if (owner == null || level == null || level.isClientSide() || level.getServer() == null) return null;
        GridAccount a = GridAccounts.of(level.getServer(), owner);
        // First access after loading an older save: merge its state into the account once.
        if (legacy != null) {
            a.absorbLegacy(legacy, tier);
            legacy = null;
            setChanged();
        }
        return a;
    }

    /** The account's contracts, refreshed first. */
    public List<Contract> contracts() {
        GridAccount a = account();
        if (a == null) return List.of();
        a.refresh(level.getServer());
        return a.contracts();
    }

    /** Paid energy not yet delivered. */
    public long buffer() {
        return buffer;
    }

    public void setOwner(AccountId account, String name) {
        owner = account;
        ownerName = name == null ? "" : name;
        setChanged();
    }

    /** Sets the owner and remembers the placing player. */
    public void setOwner(AccountId account, String name, UUID player) {
        setOwner(account, name);
        this.placer = player;
    }

    public void configure(int tier, boolean sell, boolean buy, boolean stopOnNegative) {
        // The tier is clamped to 0 to 3, which are the valid indexes of the four-slot per-tier
        // arrays.
        this.tier = Math.max(0, Math.min(3, tier));
        this.sell = sell;
        this.buy = buy;
        this.stopOnNegative = stopOnNegative;
        GridAccount a = account();
        if (a != null) {
            // Changing settings clears noMoney so buying is tried again.
            a.noMoney = false;
            a.invalidate();
        }
        setChanged();
    }

    public void addContract(Contract c) {
        GridAccount a = account();
        a.contracts.add(c);
        a.invalidate();
    }

    /** Current spot price, or 0 without an account. */
    double spot() {
        GridAccount a = account();
        return a == null ? 0 : a.spot(level.getServer());
    }

    /** The account's market for this tier, or the tier default without an account. */
    long marketNow() {
        GridAccount a = account();
        return a == null ? PowerMarket.tierMarket(tier) : a.market(level.getServer(), tier);
    }

    /** Current demand, or 0 without an account. */
    long demandNow() {
        GridAccount a = account();
        return a == null ? 0 : a.demand(level.getServer());
    }

    /** Whether selling is enabled and the spot price is within the configured limits. */
    public boolean sellingNow() {
        if (!sell || owner == null || level == null || level.isClientSide()) return false;
        double p = spot();
        if (stopOnNegative && p < 0) return false;
        return sellMin == OFF_LOW || p >= sellMin;
    }

    /** Whether buying is enabled, affordable, within the price limit and not overridden by selling. */
    public boolean buyingNow() {
        GridAccount a = account();
        if (!buy || a == null || a.noMoney) return false;
        // Above the buy limit nothing is bought.
        if (buyMax != OFF_HIGH && spot() > buyMax) return false;
        // Selling takes precedence over buying.
        return !sellingNow();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, GridConnectionBlockEntity be) {
        be.tick((ServerLevel) level);
    }

    public void tick(ServerLevel level) {
        receivedThisTick = 0;
        GridAccount a = account();
        if (a == null) return;   // unowned
        a.touch();
        long power = PowerMarket.tierPower(tier);
        // Draw into the buffer, bounded by tier power, free buffer space and the player's remaining market.
        if (buyingNow()) {
            MinecraftServer server = level.getServer();
            GridAccounts.Person person = GridAccounts.person(server, person());
            // The amount is limited by three things: one tick of tier power, the free space up to
            // twice the tier power, and the player's market for the tier minus what they already
            // drew this round. This is zero or negative once any limit is reached.
            long amount = Math.min(Math.min(power, power * 2 - buffer),
                    a.market(server, tier) - person.drawn[tier]);
            if (amount > 0) {
                double cost = amount * PowerMarket.drawCentsPerFe(a.spot(server), tier);
                // Requires the balance to cover the cost less pending credit, plus a 100-cent margin.
                if (cost <= 0 || MoneyAPI.balance(server, owner) >= cost - a.pending + 100) {
                    buffer += amount;
                    bufferCost += cost;
                    person.drawn[tier] += amount;
                    a.drew(amount, cost);
                    GridAccounts.ledgerDraw(server, owner, person(), amount);
                } else {
                    // noMoney stops further buying until configure or the buy toggle clears it.
                    a.noMoney = true;
                }
            }
        }
        if (buy && buffer > 0) push(level);
        // rateOut is the average FE per tick over the last 20 ticks, and status is sent once per
        // 20 ticks.
        if (++ticks % 20 == 0) {   // once a second
            rateOut = windowOut / 20;
            windowOut = 0;
            setChanged();
            GridNetwork.sendStatus(level, worldPosition, this);
        }
    }

    /** Pushes buffered energy to neighbouring energy storages. */
    private void push(ServerLevel level) {
        for (Direction dir : Direction.values()) {
            if (buffer <= 0) return;
            IEnergyStorage target = level.getCapability(Capabilities.EnergyStorage.BLOCK,
                    worldPosition.relative(dir), dir.getOpposite());
            // The connection's own storage is skipped so it cannot push energy back into itself.
            if (target == null || target == energy || !target.canReceive()) continue;
            int sent = target.receiveEnergy((int) Math.min(Integer.MAX_VALUE, buffer), false);
            if (sent > 0) takeFromBuffer(sent);
        }
    }

    /**
     * Removes delivered energy from the buffer; its cost leaves in the same proportion, and an
     * emptied buffer carries no cost.
     */
    private void takeFromBuffer(long out) {
        if (out <= 0) return;
        // Cost leaves in proportion to the FE taken. For example, taking 250 of a 1000 FE buffer
        // that cost 80 cents leaves 60.
        if (buffer > 0) bufferCost -= bufferCost * Math.min(1.0, (double) out / buffer);
        buffer -= out;
        windowOut += out;
        // Once the buffer is empty, any rounding left in the cost is reset to zero.
        if (buffer <= 0) bufferCost = 0;
    }

    /** The player this connection acts for: the placer, else the owner's id, else the nil UUID. */
    public UUID person() {
        return placer != null ? placer : owner != null ? owner.id() : new UUID(0, 0);
    }

    /** Refunds the buffer's cost to the owner and empties it. */
    public void refundBuffer() {
        if (level == null || level.isClientSide() || level.getServer() == null || owner == null) return;
        // The refund is rounded down to whole cents, and the fractional cost is dropped along with
        // the buffer.
        long cents = (long) Math.floor(bufferCost);
        if (cents > 0) MoneyAPI.refund(level.getServer(), owner, cents);
        buffer = 0;
        bufferCost = 0;
    }

    public void book(MinecraftServer server) {
        GridAccount a = account();
        if (a == null) return;
        // The round's sales are settled before the account.
        GridAccounts.get(server).settleMarkets(server);
        a.settle(server);
        a.book(server);
    }

    /**
     * Handles a button press. An unowned connection is claimed by the first player to use it;
     * others are refused. Returns a translation key, or null.
     */
    public String action(ServerPlayer player, int action, int value) {
        AccountId account = MoneyAPI.accountOf(player);
        // The first player to use an unowned connection claims it. The ownership check then only
        // refuses other accounts.
        if (owner == null) setOwner(account, player.getGameProfile().getName(), player.getUUID());
        else if (!owner.equals(account)) return "grid.not_owner";

        GridAccount a = account();
        String result = null;
        switch (action) {
            case TOGGLE_SELL -> sell = !sell;
            case TOGGLE_BUY -> { buy = !buy; a.noMoney = false; }
            case TOGGLE_NEGATIVE -> stopOnNegative = !stopOnNegative;
            case SELL_MIN -> sellMin = step(sellMin, value, true);
            case BUY_MAX -> buyMax = step(buyMax, value, false);
            case UPGRADE -> {
                if (tier >= 3) return "grid.max_tier";
                if (!SkillGate.allowed(player, tier + 1)) return "grid.skill_locked";
                long cost = PowerMarket.upgradeCost(tier + 1);
                // The charge is taken before the tier rises, so a failed charge leaves the tier
                // unchanged.
                if (cost > 0 && !MoneyAPI.charge(player, cost).success()) return "grid.no_money";
                tier++;
                result = "grid.upgraded";
            }
            case SIGN -> result = sign(value);
            // Only a successful cancel goes on to invalidate, save and send status. Any other
            // result returns at once.
            case CANCEL -> { result = cancel(value); if (!"grid.cancelled".equals(result)) return result; }
            // An unknown action changes nothing and sends no status.
            default -> { return null; }
        }
        a.invalidate();
        setChanged();
        GridNetwork.sendStatus((ServerLevel) level, worldPosition, this);
        return result;
    }

    /** Cancels a contract after charging its cancellation fee to the owner. */
    public String cancel(int index) {
        GridAccount a = account();
        if (a == null || index < 0 || index >= a.contracts.size()) return null;
        var c = a.contracts.get(index);
        long fee = PowerMarket.cancelFee(c, a.spot(level.getServer()),
                PowerMarket.now(level)[0]);
        lastCancelFee = fee;
        // The balance is checked before withdrawing, and a failed withdrawal also leaves the
        // contract in place.
        if (fee > 0 && (MoneyAPI.balance(level.getServer(), owner) < fee
                || !MoneyAPI.withdraw(level.getServer(), owner, fee).success()))
            return "grid.cancel_no_money";
        a.contracts.remove(index);
        a.invalidate();
        setChanged();
        return "grid.cancelled";
    }

    /** Signs one of today's offers, derived on the server; duplicates and full slots are refused. */
    String sign(int index) {
        GridAccount a = account();
        int day = PowerMarket.now(level)[0];
        var offers = PowerMarket.offers(PowerMarket.seed(level), owner, tier, day);
        if (index < 0 || index >= offers.size()) return null;
        if (a.contracts.size() >= PowerMarket.tierContracts(tier)) return "grid.contracts_full";

        var o = offers.get(index);
        for (var c : a.contracts)
            if (c.kind == o.kind && c.size == o.size && Math.abs(c.price - o.price) < 1e-6)
                return "grid.already_signed";
        a.contracts.add(new Contract(o.kind, o.size, o.price,
                day + Config.CONTRACT_DAYS.get()));
        return "grid.signed";
    }

    // Steps a price limit. The sell limit turns off below -500 and caps at 3000; the buy limit
    // turns off above 3000 and floors at -500. Stepping an off limit back on starts at 0 or 100.
    static int step(int current, int delta, boolean low) {
        if (delta == 0) return current;
        if (low) {
            // An off sell limit comes back on at 0 when stepped upward and stays off when stepped
            // downward. For example, -450 stepped by -100 is -550, which turns it off.
            if (current == OFF_LOW) return delta > 0 ? 0 : OFF_LOW;
            int next = current + delta;
            return next < -500 ? OFF_LOW : Math.min(3000, next);
        }
        // An off buy limit comes back on at 100 when stepped downward. For example, 2950 stepped
        // by +100 is 3050, which turns it off.
        if (current == OFF_HIGH) return delta < 0 ? 100 : OFF_HIGH;
        int next = current + delta;
        return next > 3000 ? OFF_HIGH : Math.max(-500, next);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) tag.putString("owner", owner.toString());
        tag.putString("ownerName", ownerName);
        tag.putInt("tier", tier);
        tag.putBoolean("sell", sell);
        tag.putBoolean("buy", buy);
        tag.putBoolean("stopOnNegative", stopOnNegative);
        tag.putInt("sellMin", sellMin);
        tag.putInt("buyMax", buyMax);
        tag.putLong("buffer", buffer);
        tag.putDouble("bufferCost", bufferCost);
        if (placer != null) tag.putUUID("placer", placer);
        if (legacy != null) tag.put("legacy", legacy.copy());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.contains("owner") ? AccountId.parse(tag.getString("owner")) : null;
        ownerName = tag.getString("ownerName");
        tier = Math.max(0, Math.min(3, tag.getInt("tier")));
        // A missing flag means true, so saves without the key keep selling and the
        // stop-on-negative check enabled.
        sell = !tag.contains("sell") || tag.getBoolean("sell");
        buy = tag.getBoolean("buy");
        stopOnNegative = !tag.contains("stopOnNegative") || tag.getBoolean("stopOnNegative");
        // A missing limit loads as off, not as 0.
        sellMin = tag.contains("sellMin") ? tag.getInt("sellMin") : OFF_LOW;
        buyMax = tag.contains("buyMax") ? tag.getInt("buyMax") : OFF_HIGH;
        buffer = tag.getLong("buffer");
        bufferCost = tag.getDouble("bufferCost");
        placer = tag.hasUUID("placer") ? tag.getUUID("placer") : null;
        legacy = null;
        if (tag.contains("legacy", Tag.TAG_COMPOUND)) {
            legacy = tag.getCompound("legacy").copy();   // saved again before it was merged
        } else if (tag.contains("contracts") || tag.contains("pending") || tag.contains("totalEarned")) {
            // Older saves kept the economic state on the block; keep it for merging on first access.
            legacy = new CompoundTag();
            // Only these four keys are copied. The next account() call merges them into the
            // shared account once.
            for (String key : new String[]{"contracts", "pending", "totalEarned", "totalSpent"})
                if (tag.contains(key)) legacy.put(key, tag.get(key).copy());
        }
    }

    // Only the tier travels with the item.
    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        Integer t = input.get(ModComponents.TIER.get());
        if (t != null) tier = Math.max(0, Math.min(3, t));
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Tier 0 is not stored on the item, so placing an item without the component leaves the
        // tier at its default of 0.
        if (tier > 0) components.set(ModComponents.TIER.get(), tier);
    }

    @Override
    public void removeComponentsFromTag(CompoundTag tag) {
        super.removeComponentsFromTag(tag);
        // The tier is removed from the block data because it is carried by the item component
        // instead.
        tag.remove("tier");
    }

}
