/*
 * Holds one reply message of the betting client protocol and converts it between XML and fields.
 * parseBlock takes a string rooted at <svmBlock>, reads the opcode and, for error blocks, the
 * error code and message. For other blocks it fills scalar fields through the validating setters
 * and adds list entries built from the nested inner classes. getXML goes the other way: it picks
 * the elements to write from the same opcode names and builds the body text from whatever those
 * fields and lists hold. Setters and adders share the fields with both methods, so a block is used
 * either by parsing and then reading the getters, or by setting fields and then calling getXML.
 */
package org.alrinex.spark;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.dom4j.Element;
import org.jivesoftware.spark.util.log.Log;

/**
 * Automated Betting Client SVMBlock.
 */
public final class ABCBlock extends SVMBlock {

        /** Purchase policy indicator. */
public static final String M_PolicyPurch = "purchase";
        /** Sale policy indicator. */
public static final String M_PolicySale = "sale";
	
        /**
         * Filled from the bettorId element of balances, account-details and betting-init replies;
         * setBettorId keeps only positive values, so a new block reads 0 until a positive id is
         * stored.
         */
        private int m_BettorId;
        /**
         * The three holdings totals are guarded by their setters to stay at zero or above; a
         * negative parsed value is dropped and the previous total remains.
         */
        private double m_BTCTotal;
        private double m_IBTotal;
        private double m_VFQTotal;
        /**
         * Reserve balance, written by the tranches, betting-ended and tranche-modified replies and
         * echoed by getXML for the same three opcodes.
         */
        private double m_BTCBalance;
	/**
	 * Tranches accumulate in arrival order; parseBlock only appends, so parsing a second reply
	 * into the same block adds to the entries already here.
	 */
	private ArrayList<Tranche> m_Tranches;
	private boolean m_Active;
	/**
	 * Bankroll, additions and subtractions all reject negative input in their setters, so each
	 * stays at zero or above.
	 */
	private double m_Bankroll;
        private double m_Additions;
        private double m_Subtractions;
        private double m_BTCChipStart;
        /**
         * Kept strictly positive by setTrancheSize; zero or a negative value leaves the previous
         * size, which is 0 in a new block.
         */
        private float m_TrancheSize;
        /**
         * Toss counters such as first, last, high and low toss accept only values above zero, so 0
         * means none has been stored yet.
         */
        private long m_FirstToss;
        private long m_LastToss;
        /**
         * The high value must be above zero while the low value may be zero, because their setters
         * use > and >= respectively.
         */
        private double m_HighValue;
        private long m_HighToss;
        private double m_LowValue;
        private long m_LowToss;
        /**
         * May hold -1 as a marker alongside counts of zero and up; setWholenessTosses refuses
         * anything below -1.
         */
        private int m_WholenessTosses;
        private long m_LastWhChkToss;
        /**
         * Profit target and stop loss have no range check at all, so any float, negative or zero
         * included, is stored as given.
         */
        private float m_ProfitTarget;
        private float m_StopLoss;
        /**
         * Policy fragments are accepted only if they contain the text ##; until then they hold the
         * empty string set in the constructor.
         */
        private String m_SalePolicy;
        private String m_PurchPolicy;
        private boolean m_UseVFQ;
        private int m_BettorCount;
        private long m_NextToss;
        private int m_TossSeconds;
        /**
         * Stored as a byte and kept above zero, so its usable range is 1 to 127; a parsed value
         * outside the byte range throws before the setter runs.
         */
        private byte m_TossRate;
        /**
         * The IB ratio must be strictly positive, while the VFQ ratio also admits zero, matching
         * the checks in their setters.
         */
        private double m_IBRatio;
        private double m_VFQRatio;
	/**
	 * The five lists below are filled by parseBlock through the add methods and read by getXML;
	 * each opcode uses at most one or two of them.
	 */
	private ArrayList<OpenOrder> m_OpenOrders;
	private ArrayList<DiscountPolicy> m_Policies;
	private ArrayList<AccountHistory> m_AccountHistory;
	private ArrayList<TrancheHistory> m_TrancheHistory;
	private ArrayList<QueuedDeploy> m_QueuedDeployments;
	
	/** Default ABCBlock constructor. */
	public ABCBlock() {
		// Delegates with false, so a block made this way is a normal reply: parseBlock expects
		// body elements and getXML writes them instead of error fields.
		this(false);
	}
	
	/** 
	 * ABCBlock constructor.
	 * 
	 * @param isErr flag that this is an error block
	 */
	public ABCBlock(boolean isErr) {
		// The flag goes to the parent constructor; parseBlock and getXML later branch on the
		// inherited m_IsError field.
		super(isErr);
                // The empty string contains no ##, so it is a value the policy setters themselves
                // would reject; getXML writes empty policy elements until valid fragments are set.
                m_PurchPolicy = "";
                m_SalePolicy = "";
		// Capacities are only sizing hints for the expected entry counts; every list starts empty,
		// and the history lists are sized larger because history replies carry many rows.
		m_Tranches = new ArrayList<Tranche>(100);
		m_OpenOrders = new ArrayList<OpenOrder>(100);
		m_Policies = new ArrayList<DiscountPolicy>();
		m_AccountHistory = new ArrayList<AccountHistory>(10000);
		m_TrancheHistory = new ArrayList<TrancheHistory>(10000);
		m_QueuedDeployments = new ArrayList<QueuedDeploy>();
	}
	
	/**
	 * Get the bettor's Id.
	 * 
	 * @return bettor's ID
	 */
	public int getBettorId() {
		// Returns 0 until a positive id has been set, since the field keeps its default and
		// setBettorId ignores zero and negatives.
		return m_BettorId;
	}
	
	/**
	 * Get total BTC holdings.
	 * 
	 * @return total BTC holdings
	 */
	public double getBTCTotal() {
		return m_BTCTotal;
	}
	
	/**
	 * Get total IB holdings.
	 * 
	 * @return total IB holdings
	 */
	public double getIBTotal() {
		return m_IBTotal;
	}
	
	/**
	 * Get total VFQ holdings.
	 * 
	 * @return total VFQ holdings
	 */
	public double getVFQTotal() {
		return m_VFQTotal;
	}
		
	/**
	 * Get reserve BTC balance.
	 * 
	 * @return reserve BTC balance
	 */
	public double getBTCBalance() {
		// Reflects whichever of the tranches, betting-ended or tranche-modified replies last
		// supplied a btcBalance element.
		return m_BTCBalance;
	}

	/**
	 * Get the current tranches.
	 * 
	 * @return Array of current Tranche holdings
	 */
	public ArrayList<Tranche> getTranches() {
		// Returns the list held by this block, not a copy, so entries a caller adds or removes
		// change what getXML writes for REP_tranches.
		return m_Tranches;
	}
	
	/**
	 * Get the active flag.
	 * 
	 * @return active flag
	 */
	public boolean isActive() {
		return m_Active;
	}

	/**
	 * Get bankroll.
	 * 
	 * @return current bankroll
	 */
	public double getBankroll() {
		return m_Bankroll;
	}
	
	/**
	 * Get additional amount added to the bankroll.
         * 
	 * @return current additions
	 */
	public double getAdditions() {
		return m_Additions;
	}
	
	/**
	 * Get current subtractions from the bankroll.
	 * 
         * @return current subtractions
         */
	public double getSubtractions() {
		return m_Subtractions;
	}
	
	/**
	 * Get starting BTC chip value for investment tranches.
	 * 
	 * @return tranche starting BTC chip value
	 */
	public double getBTCChipStart() {
		// Returns 0 until a strictly positive chip value has been set.
		return m_BTCChipStart;
	}
	
	/**
	 * Get the setting for the percentage of each tranche's
         * starting balance to be added to the bankroll.
	 * 
	 * @return tranche size
	 */
	public float getTrancheSize() {
		return m_TrancheSize;
	}
	
	/**
	 * Get the first toss at which betting is allowed.
	 * 
         * @return first allowed betting toss
	 */
	public long getFirstToss() {
		return m_FirstToss;
	}
	
	/**
	 * This is the Toss at which betting will stop.
	 * 
         * @return final betting toss
	 */
	public long getLastToss() {
		return m_LastToss;
	}
	
	/**
	 * Get the high value of the account since first Toss.
	 * 
         * @return high account value
	 */
	public double getHighValue() {
		return m_HighValue;
	}
	
	/**
	 * Get Toss at which high value occurred.
	 * 
         * @return Toss with high account value
	 */
	public long getHighToss() {
		return m_HighToss;
	}
	
	/**
	 * Get the low value of the account since first Toss.
	 * 
         * @return low account value
	 */
	public double getLowValue() {
		return m_LowValue;
	}
	
	/**
	 * Get Toss at which low value occurred.
	 * 
         * @return Toss with low account value
	 */
	public long getLowToss() {
		return m_LowToss;
	}

        /**
         * Get number of tosses since the start of the cycle.
         * A value of -1 means that the bankroll should not
         * start betting until another cycle starts.
         * 
         * @return number of tosses since cycle start
         */
        public int getWholenessTosses() {
            // A value of -1 is the only negative this can return, since the setter refuses
            // anything lower.
            return(m_WholenessTosses);
        }
        
        /**
         * Get Toss number that the wholeness check was performed.
         * 
         * @return Toss of last wholeness check
         */
        public long getLastWhChkToss() {
            return(m_LastWhChkToss);
        }
        
	/**
	 * Get the setting for the targeted percentage of the starting Toss
         * bankroll at which the cumulative winnings will be sold
         * and BTC withdrawn from the account.
	 * 
	 * @return profit target
	 */
	public float getProfitTarget() {
		return m_ProfitTarget;
	}
	
	/**
	 * Get the setting for the stop loss percentage at which
         * the deployed bankroll will be sold and accounted for.
	 * 
	 * @return stop loss
	 */
	public float getStopLoss() {
		return m_StopLoss;
	}
	
	/**
	 * Get the discount sale policy name.
	 * 
	 * @return sale (sell) policy name
	 */
	public String getSalePolicy() {
		// Returns the empty string unless a fragment containing ## was accepted by setSalePolicy.
		return m_SalePolicy;
	}
	
	/**
	 * Get the discount purchase (buy) policy name.
	 * 
	 * @return purchase (buy) policy name
	 */
	public String getPurchPolicy() {
		return m_PurchPolicy;
	}
	
	/**
	 * Get the VFQ usage flag.
	 * 
	 * @return VFQ use flag
	 */
	public boolean isVFQUsed() {
		return m_UseVFQ;
	}
	
	/**
	 * Get number of active bettors in the current betting Toss.
	 * 
	 * @return bettor count for current Toss
	 */
	public int getBettorCount() {
		return m_BettorCount;
	}
	
	/**
	 * Get time of next coin toss.
	 * 
	 * @return time of next Toss (Epoch milliseconds)
	 */
	public long getNextToss() {
		// The value is kept as given; parseBlock stores the nextToss text unchanged after a
		// positive check, with no unit conversion.
		return m_NextToss;
	}
	
	/**
	 * Get the Toss duration in seconds.
	 * 
	 * @return the time between Tosses in seconds
	 */
	public int getTossSeconds() {
		return m_TossSeconds;
	}
	
	/**
	 * Get the Toss frequency rate, in hours.
	 * 
	 * @return the time between Tosses in hours
	 */
	public byte getTossRate() {
		return m_TossRate;
	}
	
	/**
	 * Get the probability ratio in favor of IB.
	 * 
	 * @return IB probability ratio
	 */
	public double getIBRatio() {
		return (m_IBRatio);
	}
        
	/**
	 * Get the probability ratio in favor of VFQ.
	 * 
	 * @return VFQ probability ratio
	 */
	public double getVFQRatio() {
		return m_VFQRatio;
	}
	
	/**
	 * Get the current open orders.
	 * 
	 * @return Array of current open orders
	 */
	public ArrayList<OpenOrder> getOpenOrders() {
		// Like the other list getters, this returns the live list, so callers share the entries
		// that getXML later writes.
		return m_OpenOrders;
	}
	
	/**
	 * Get the current discount policies.
	 * 
	 * @return Array of discount policies
	 */
	public ArrayList<DiscountPolicy> getDiscountPolicies() {
		return m_Policies;
	}
	
	/**
	 * Get the account history since the first Toss.
	 * 
	 * @return Array of account history between current and first Toss
	 */
	public ArrayList<AccountHistory> getAccountHistory() {
		// Entries appear in the order the history elements occurred in the parsed reply; nothing
		// here sorts them by toss.
		return m_AccountHistory;
	}
	
	/**
	 * Get the tranches history since the first Toss.
	 * 
	 * @return Array of tranches history between current and first Toss
	 */
	public ArrayList<TrancheHistory> getTrancheHistory() {
		// getXML groups this list by tranche id only where neighbouring entries share an id, so
		// entries meant for one tranche wrapper must sit next to each other.
		return m_TrancheHistory;
	}
	
	/**
	 * Get the bankroll deployment queue.
	 * 
	 * @return Array of bankroll deployments not yet deployed
	 */
	public ArrayList<QueuedDeploy> getQueuedDeployments() {
		// Entries are added only when their toss, bankroll and ratio all parsed, so a malformed
		// pendDeploy element never appears here.
		return m_QueuedDeployments;
	}
	
	/**
	 * Set the bettor Id.
	 * 
         * @param bId bettor Id
	 */
	public void setBettorId(int bId) {
		// Zero and negative ids are ignored without any error or return value, so the caller
		// cannot tell a rejected id from an accepted one except by reading the getter.
		if (bId > 0) {
			m_BettorId = bId;
		}
	}
	
	/**
	 * Set total BTC holdings.
	 * 
         * @param btc Total BTC holdings
         */
	public void setBTCTotal(double btc) {
		// The guard uses >= so zero is a legal total; a negative value is dropped silently and the
		// old total stays.
		if (btc >= 0.0) {
			m_BTCTotal = btc;
		}
	}
	
	/**
	 * Set total IB holdings.
	 * 
         * @param ib Total IB holdings
         */
	public void setIBTotal(double ib) {
		if (ib >= 0.0) {
			m_IBTotal = ib;
		}
	}
	
	/**
	 * Set total VFQ holdings.
	 * 
         * @param vfq Total VFQ holdings
         */
	public void setVFQTotal(double vfq) {
		if (vfq >= 0.0) {
			m_VFQTotal = vfq;
		}
	}
	
	/**
	 * Set BTC account balance.
	 * 
         * @param btc reserve BTC balance
         */
	public void setBTCBalance(double btc) {
		// Accepts zero; for example -0.5 is ignored and an earlier balance of 2.0 remains in
		// place.
		if (btc >= 0.0) {
			m_BTCBalance = btc;
		}
	}

	/**
	 * Add a tranche.
	 * 
         * @param tranche Tranche to be added
         */
	public void addTranche(Tranche tranche) {
		// Null is skipped rather than stored, which keeps getXML from meeting null entries when it
		// walks the tranche list.
		if (tranche != null) {
			m_Tranches.add(tranche);
		}
	}
	
	/**
	 * Set the active flag.
	 * 
	 * @param betting active flag
	 */
	public void setActive(boolean betting) {
		m_Active = betting;
	}
	
	/**
         * Set bankroll.
	 * 
	 * @param roll betting bankroll
	 */
	public void setBankroll(double roll) {
		// Zero is allowed, so a bankroll can be cleared to 0, but never set negative.
		if (roll >= 0.0) {
			m_Bankroll = roll;
		}
	}
	
	/**
         * Set amount to be added to the bankroll.
	 * 
	 * @param adds Account fund additions
	 */
	public void setAdditions(double adds) {
		if (adds >= 0.0) {
			m_Additions = adds;
		}
	}
	
	/**
	 * Set current subtractions from the bankroll.
	 * 
         * @param subs Account fund subtractions
         */
	public void setSubtractions(double subs) {
		if (subs >= 0.0) {
			m_Subtractions = subs;
		}
	}
	
	/**
	 * Set starting BTC chip value for investment tranches.
	 * 
	 * @param chips investment account BTC chip size
	 */
	public void setBTCChipStart(double chips) {
		// Unlike the bankroll, the chip start must be strictly positive; 0.0 is rejected along
		// with negatives.
		if (chips > 0.0) {
			m_BTCChipStart = chips;
		}
	}
	
	/**
	 * Set the setting for the percentage of each tranche's
         * starting balance to be added to the bankroll.
	 * 
	 * @param size tranche size
	 */
	public void setTrancheSize(float size) {
		// The float is compared with the double 0.0 after widening; any positive size, however
		// small, is kept.
		if (size > 0.0) {
			m_TrancheSize = size;
		}
	}
	
	/**
	 * Set the first toss at which betting is allowed.
	 * 
         * @param toss first toss of betting allowed
         */
	public void setFirstToss(long toss) {
		// Tosses are counted from 1 here; 0 and negatives are rejected, so a stored first toss of
		// 0 only comes from the field default.
		if (toss > 0) {
			m_FirstToss = toss;
		}
	}
	
	/**
	 * Set the toss at which betting will stop.
	 * 
         * @param toss last toss of betting allowed
         */
	public void setLastToss(long toss) {
		if (toss > 0) {
			m_LastToss = toss;
		}
	}
	
	/**
	 * Set the high value of the account since first toss.
	 * 
         * @param value Account high value
         */
	public void setHighValue(double value) {
		// Zero is rejected for the high value, so an account whose high is exactly 0 keeps
		// reporting the default or earlier value.
		if (value > 0) {
			m_HighValue = value;
		}
	}
	
	/**
	 * Set the toss at which high value occurred.
	 * 
	 * @param toss toss of high value
	 */
	public void setHighToss(long toss) {
		if (toss > 0) {
			m_HighToss = toss;
		}
	}
	
	/**
	 * Set the low value of the account since first toss.
         * 
	 * @param value Account low value
	 */
	public void setLowValue(double value) {
		// Zero passes here, unlike setHighValue, so a low value of 0.0 can be recorded.
		if (value >= 0) {
			m_LowValue = value;
		}
	}
	
	/**
	 * Set the toss at which low value occurred.
	 * 
	 * @param toss toss of low value
	 */
	public void setLowToss(long toss) {
		if (toss > 0) {
			m_LowToss = toss;
		}
	}

        /**
         * Set number of tosses since the start of the cycle.
         * A value of -1 means that the bankroll should not
         * start betting until another cycle starts.
         * 
         * @param tosses number of tosses since cycle start
         */
        public void setWholenessTosses(int tosses) {
            // Accepts -1 and up; for example -1 is stored, while -2 leaves the previous count
            // unchanged.
            if (tosses >= -1) {
                m_WholenessTosses = tosses;
            }
        }
        
        /**
         * Set Toss number that the wholeness check was performed.
         * 
         * @param toss Toss of last wholeness check
         */
        public void setLastWhChkToss(long toss) {
            // Zero is accepted here, so a last check toss of 0 can be set explicitly, unlike the
            // other toss setters which require a value above zero.
            if (toss >= 0) {
                m_LastWhChkToss = toss;
            }
        }
        
        /**
	 * Set the setting for the targeted percentage of the starting toss bankroll
         * for which the cumulative winnings will be sold and the BTC withdrawn from
         * this investor's account.
	 * 
	 * @param target profit target
	 */
	public void setProfitTarget(float target) {
		// Stored without any bounds check; range rules, if any, must be enforced by callers.
		m_ProfitTarget = target;
	}
	
	/**
	 * Set the stop loss percentage for which the deployed bankroll will be sold.
         * 
	 * @param loss stop loss
	 */
	public void setStopLoss(float loss) {
		// Like the profit target, any float including negative or zero values is stored unchanged.
		m_StopLoss = loss;
	}
	
	/**
	 * Set the discount sale policy fragment.
	 * 
	 * @param policy sale policy spec fragment
         * @return true for success, false otherwise
	 */
	public boolean setSalePolicy(String policy) {
		// A null fragment and one without ## are both refused with false; the field then keeps its
		// earlier value.
		if (policy != null) {
                    // indexOf returns -1 only when ## is absent, so for example "a##b" is accepted
                    // and "a#b" is refused.
                    if (policy.indexOf("##") != -1) {
			m_SalePolicy = policy;
			return(true);
                    }
		}
		return(false);
	}
	
	/**
	 * Set the discount purchase (buy) policy fragment.
	 * 
	 * @param policy purchase (buy) policy fragment
         * @return true for success, false otherwise
	 */
	public boolean setPurchPolicy(String policy) {
		// Same acceptance rule as setSalePolicy: non-null and containing ##, otherwise false and
		// no change.
		if (policy != null) {
                    if (policy.indexOf("##") != -1) {
                        m_PurchPolicy = policy;
                        return(true);
                    }
                }
		return(false);
	}
	
	/**
	 * Set the VFQ usage flag.
	 * 
	 * @param use VFQ use flag
	 */
	public void setUseVFQ(boolean use) {
		m_UseVFQ = use;
	}
	
	/**
	 * Set number of active bettors in the current betting toss.
	 * 
	 * @param bCnt bettor count for current toss
	 */
	public void setBettorCount(int bCnt) {
		// Zero bettors is a legal count; only negative counts are ignored.
		if (bCnt >= 0) {
			m_BettorCount = bCnt;
		}
	}
	
	/**
	 * Set time of next coin toss.
	 * 
	 * @param tstamp time of next toss (Epoch milliseconds)
	 */
	public void setNextToss(long tstamp) {
		// Zero and negative times are rejected, so the field keeps its previous value in those
		// cases.
		if (tstamp > 0) {
			m_NextToss = tstamp;
		}
	}
	
	/**
	 * Set the toss duration in seconds.
	 * 
	 * @param secs the time between tosses in seconds
	 */
	public void setTossSeconds(int secs) {
		// Zero seconds is accepted, so a reply can report a zero duration; negatives are ignored.
		if (secs >= 0) {
			m_TossSeconds = secs;
		}
	}
	
	/**
	 * Set the toss frequency rate, in hours.
	 * 
	 * @param rate the time between tosses in hours
	 */
	public void setTossRate(byte rate) {
		// Byte values run from -128 to 127, and the check keeps only 1 to 127.
		if (rate > 0) {
			m_TossRate = rate;
		}
	}
	
	/**
	 * Set the probability ratio in favor of IB.
	 * 
	 * @param ratio IB probability ratio
	 */
	public void setIBRatio(double ratio) {
		// The IB ratio must be above zero, whereas setVFQRatio below accepts zero as well.
		if (ratio > 0.0) {
			m_IBRatio = ratio;
		}
	}
	
	/**
	 * Set the probability ratio in favor of VFQ.
	 * 
	 * @param ratio VFQ probability ratio
	 */
	public void setVFQRatio(double ratio) {
		if (ratio >= 0.0) {
			m_VFQRatio = ratio;
		}
	}
	
	/**
	 * Add an open order.
	 * 
         * @param ord Open order to be added
         */
	public void addOpenOrder(OpenOrder ord) {
		// Null orders are skipped, so the order list never holds null entries added through this
		// method.
		if (ord != null) {
			m_OpenOrders.add(ord);
		}
	}
	
	/**
	 * Add a discount policy.
	 * 
         * @param pol Discount policy to be added
         */
	public void addDiscountPolicy(DiscountPolicy pol) {
		if (pol != null) {
			m_Policies.add(pol);
		}
	}
	
	/**
	 * Add an account history entry.
	 * 
         * @param hist Account history entry to be added
         */
	public void addAccountHistory(AccountHistory hist) {
		// Appends without checking for an existing entry with the same toss, so duplicates in a
		// reply are kept side by side.
		if (hist != null) {
			m_AccountHistory.add(hist);
		}
	}
	
	/**
	 * Add a tranches history entry.
	 * 
         * @param hist Tranches history entry to be added
         */
	public void addTrancheHistory(TrancheHistory hist) {
		if (hist != null) {
			m_TrancheHistory.add(hist);
		}
	}
	
	/**
	 * Add a bankroll deployment to the queue.
	 * 
         * @param qEntry Queue deployment entry to be added
         */
	public void addQueuedDeployment(QueuedDeploy qEntry) {
		// The queue is filled only by this method, and parseBlock calls it only after both the
		// bankroll and the ratio of an entry parsed.
		if (qEntry != null) {
			m_QueuedDeployments.add(qEntry);
		}
	}
	
	/**
	 * Parse an ABC block.
	 * 
         * @param svmBlock SVMBlock string
         * @return true for success, false otherwise
         */
        public boolean parseBlock(String svmBlock) {
                    // Input is rejected unless it is non-null and begins exactly with <svmBlock>;
                    // leading whitespace or an XML declaration before the tag fails this test and
                    // the method returns false.
                    if (svmBlock != null && svmBlock.startsWith("<svmBlock>")) {
                        // A null element from the helper is the only parse failure signal checked
                        // here; it returns false before any field is touched.
                        Element savElt = EncodingUtils.buildElement(svmBlock);
                        if (savElt == null) {
                            Log.error("<svmBlock/> parse failure");
                            return(false);
                        }
			
                        // check opcode
			Element opElt = savElt.element("opcode");
			if (opElt == null) {
                            Log.error("Missing svmBlock opcode");
                            return(false);
			}
                        String opcode = opElt.getTextTrim();
                        // The opcode is stored before the remaining checks, and no later failure
                        // rolls it back; on a false return, fields set up to that point remain.
                        setOpcode(opcode);
			
                        // check error code
                        Element eCodeElt = savElt.element("errcode");
                        // For normal replies errcode is optional and stored if present; for error
                        // blocks it is required. Integer.parseInt needs the trimmed text and
                        // throws NumberFormatException on non-numeric content, which leaves this
                        // method uncaught.
                        if (eCodeElt != null) {
                            setErrCode(Integer.parseInt(eCodeElt.getTextTrim()));
                        } else if (m_IsError){
                            Log.error("Missing errcode for error " + opcode);
                            return(false);
                        }
			
                        // check error message
                        Element eMsgElt = savElt.element("errmsg");
                        // Same rule as errcode: optional for normal replies, required when the
                        // block is an error block.
                        if (eMsgElt != null) {
                            setErrMsg(eMsgElt.getTextTrim());
                        } else if (m_IsError){
                            Log.error("Missing errmsg for error " + opcode);
                            return(false);
			}
                        // Error blocks stop here with success once code and message are read; no
                        // body elements or signature are looked at for them.
                        if (m_IsError) {
                            return(true);
			}
			
                        // process request reply by decoding the XML
                        if (opcode.equalsIgnoreCase("REP_create_acct1")
                                || opcode.equalsIgnoreCase("REP_login_phase1")) {
                            // Opcode matching in this chain ignores case, so REP_LOGIN_PHASE1 and
                            // rep_login_phase1 take the same branch; an opcode matching no branch
                            // ends in the final else and returns false.
                            Element chalElt = savElt.element("challenge");
                            if (chalElt == null) {
                                Log.error("Missing challenge for " + opcode);
                                return(false);
                            } else {
                                setChallenge(chalElt.getTextTrim());
                            }
                            Element plugElt = savElt.element("pluginClass");
                            if (plugElt == null) {
                                Log.error("Missing pluginClass for " + opcode);
                                return(false);
                            } else {
                                setPluginClass(plugElt.getTextTrim());
                            }
                            // The plugin version is the one element in this branch whose absence
                            // only logs a warning; the reply still succeeds without it.
                            Element versElt = savElt.element("pluginVersion");
                            if (versElt == null) {
                                Log.warning("Missing pluginVersion for " + opcode);
			    } else {
                                setPluginVersion(versElt.getTextTrim());
                            }
                            
                        } else if (opcode.equalsIgnoreCase("REP_acct_created")
                                || opcode.equalsIgnoreCase("REP_logged_in")) {
                            // Session id and signature are both mandatory for the account-created
                            // and logged-in replies; either missing returns false.
                            Element sessElt = savElt.element("sessionId");
                            if (sessElt == null) {
                                Log.error("Missing sessionId for " + opcode);
                                return(false);
			    } else {
                                setSessionId(sessElt.getTextTrim());
                            }
                            Element sigElt = savElt.element("signature");
                            if (sigElt == null) {
                                Log.error("Missing signature for " + opcode);
                                return(false);
			    } else {
                                setSignature(sigElt.getTextTrim());
                            }
                        } else if (opcode.equalsIgnoreCase("REP_logged_out")) {
                            // nothing for this one
			} else if (opcode.equalsIgnoreCase("REP_wallet_xfer")) {
                            // wallet transfer allowed
                            Element tIdElt = savElt.element("transId");
                            if (tIdElt == null) {
                                Log.error("Missing transId for " + opcode);
                                return(false);
			    } else {
                                // The transaction id is parsed as an int from the trimmed text;
                                // text that is not a valid int throws NumberFormatException out of
                                // this method.
                                setTransId(Integer.parseInt(tIdElt.getTextTrim()));
                            }
                            Element walletElt = savElt.element("walletId");
                            if (walletElt == null) {
                                Log.error("Missing walletId for " + opcode);
                                return(false);
			    } else {
                                setWalletId(walletElt.getTextTrim());
                            }
			    Element sigElt = savElt.element("signature");
			    if (sigElt == null) {
				Log.error("Missing signature for " + opcode);
                                return(false);
			    } else {
				setSignature(sigElt.getTextTrim());
			    }
                        } else if (opcode.equalsIgnoreCase("REP_xfer_confirmed")) {
                            // wallet transfer processed
                            Element tIdElt = savElt.element("transId");
                            if (tIdElt == null) {
                                Log.error("Missing transId for " + opcode);
                                return(false);
			    } else {
                                setTransId(Integer.parseInt(tIdElt.getTextTrim()));
                            }
                            Element balElt = savElt.element("newBal");
                            if (balElt == null) {
                                Log.error("Missing newBal for " + opcode);
                                return(false);
			    } else {
                                // getText is passed untrimmed to Double.parseDouble, which itself
                                // ignores leading and trailing whitespace, so "  12.5 " yields
                                // 12.5.
                                setNewBal(Double.parseDouble(balElt.getText()));
                            }
			    Element sigElt = savElt.element("signature");
			    if (sigElt == null) {
				Log.error("Missing signature for " + opcode);
                                return(false);
			    } else {
				setSignature(sigElt.getTextTrim());
			    }
			} else if (opcode.equalsIgnoreCase("REP_balances")) {
                            // balances request processed
                            Element bIdElt = savElt.element("bettorId");
                            // Each balances element is required in turn; the first missing one
                            // logs and returns false, leaving any earlier values already stored.
                            if (bIdElt == null) {
                                Log.error("Missing bettorId for " + opcode);
                                return(false);
			    } else {
                                // setBettorId silently drops non-positive ids, so a reply carrying
                                // 0 still succeeds but leaves the old id in place.
                                setBettorId(Integer.parseInt(bIdElt.getTextTrim()));
                            }
                            Element btcElt = savElt.element("btcTotal");
                            if (btcElt == null) {
                                Log.error("Missing btcTotal for " + opcode);
                                return(false);
			    } else {
                                // Negative totals pass parsing but are ignored by the setter, so
                                // the reply still succeeds with the earlier total kept.
                                setBTCTotal(Double.parseDouble(btcElt.getText()));
                            }
                            Element ibElt = savElt.element("ibTotal");
                            if (ibElt == null) {
                                Log.error("Missing ibTotal for " + opcode);
                                return(false);
			    } else {
                                setIBTotal(Double.parseDouble(ibElt.getText()));
                            }
                            Element vfqElt = savElt.element("vfqTotal");
                            if (vfqElt == null) {
                                Log.error("Missing vfqTotal for " + opcode);
                                return(false);
			    } else {
                                setVFQTotal(Double.parseDouble(vfqElt.getText()));
                            }
			    Element sigElt = savElt.element("signature");
			    if (sigElt == null) {
				Log.error("Missing signature for " + opcode);
                                return(false);
			    } else {
				setSignature(sigElt.getTextTrim());
			    }
			} else if (opcode.equalsIgnoreCase("REP_tranches")) {
                            // tranches request processed
                            Element btcElt = savElt.element("btcBalance");
                            // Only btcBalance and the signature are required for this reply; the
                            // tranche list itself may be empty.
                            if (btcElt == null) {
                                Log.error("Missing btcBalance for " + opcode);
                                return(false);
			    } else {
                                setBTCBalance(Double.parseDouble(btcElt.getText()));
                            }

                            Iterator trancheIt;
                            Element trancheElt;
                            // Each tranche element is handled on its own; a missing or bad child
                            // drops just that tranche after logging, and the loop moves on to the
                            // next one.
                            for (trancheIt = savElt.elementIterator("tranche"); trancheIt.hasNext();) {
				trancheElt = (Element) trancheIt.next();
				String tId = trancheElt.attributeValue("id");
                                // Tranches without an id attribute, or with an empty one, are
                                // logged and skipped rather than failing the whole reply.
                                if (tId != null && !tId.isEmpty()) {
                                    // The id is trimmed because Integer.parseInt does not accept
                                    // surrounding whitespace; for example " 7 " becomes 7.
                                    Tranche tra = new Tranche(Integer.parseInt(tId.trim()));
                                    Element balElt = trancheElt.element("btc");
                                    if (balElt == null) {
                                        Log.error("Missing BTC chip balance in tranche Id " + tId);
                                    } else {
                                        // Children are checked in a fixed chain, btc then ib then
                                        // startBtc and so on; only the first missing child is
                                        // logged, since later ones are never reached.
                                        tra.m_BTC = Double.parseDouble(balElt.getText());
                                        Element ibElt = trancheElt.element("ib");
                                        if (ibElt == null) {
                                            Log.error("Missing BTC chip balance in tranche Id " + tId);
                                        } else {
                                            tra.m_IB = Double.parseDouble(ibElt.getText());
                                            Element startElt = trancheElt.element("startBtc");
                                            if (startElt == null) {
                                                Log.error("Missing starting BTC balance in tranche Id " + tId);
                                            } else {
                                                tra.m_StartBTC = Double.parseDouble(startElt.getText());
                                                Element addsElt = trancheElt.element("additions");
                                                if (addsElt == null) {
                                                    Log.error("Missing BTC additions in tranche Id " + tId);
                                                } else {
                                                    tra.m_Additions = Double.parseDouble(addsElt.getText());
                                                    Element actElt = trancheElt.element("active");
                                                    if (actElt == null) {
                                                        Log.error("Missing active status in tranche Id " + tId);
                                                    } else {
                                                        // Boolean.parseBoolean gives true only for the text
                                                        // true in any letter case; "yes" or "1" yield false.
                                                        tra.m_Active = Boolean.parseBoolean(actElt.getTextTrim());
                                                        Element itElt = trancheElt.element("iteration");
                                                        if (itElt == null) {
                                                            Log.error("Missing iteration in tranche Id " + tId);
                                                        } else {
                                                            // Iteration is parsed as a byte, so values must lie
                                                            // between -128 and 127; for example 200 throws
                                                            // NumberFormatException out of this method.
                                                            tra.m_Iteration = Byte.parseByte(itElt.getTextTrim());
                                                            Element betElt = trancheElt.element("betIncrement");
                                                            if (betElt == null) {
                                                                Log.error("Missing betIncrement in tranche Id " + tId);
                                                            } else {
                                                                tra.m_BetIncrement = Double.parseDouble(betElt.getText());
                                                                Element lossElt = trancheElt.element("losses");
                                                                if (lossElt == null) {
                                                                    Log.error("Missing losses in tranche Id " + tId);
                                                                } else {
                                                                    tra.m_Losses = Byte.parseByte(lossElt.getTextTrim());
                                                                    Element ordElt = trancheElt.element("openOrder");
                                                                    if (ordElt == null) {
                                                                        Log.error("Missing openOrder in tranche Id " + tId);
                                                                    } else {
                                                                        // An empty openOrder element is allowed and simply
                                                                        // leaves the tranche's open order as the Tranche
                                                                        // constructor left it; a non-empty one must parse as
                                                                        // an int.
                                                                        String oId = ordElt.getTextTrim();
											if (!oId.isEmpty()) {
                                                                                tra.m_OpenOrder = Integer.parseInt(oId);
										}
                                                                        Element bonElt = trancheElt.element("bonus");
                                                                        if (bonElt == null) {
                                                                            Log.error("Missing bonus flag in tranche Id " + tId);
									    } else {
                                                                            tra.m_Bonus = Boolean.parseBoolean(bonElt.getTextTrim());
                                                                            // The tranche is added only after every required
                                                                            // child, ending with bonus, has been read; this is
                                                                            // the single add point for the loop.
                                                                            addTranche(tra);
									    }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }									
                                    }
                                } else {
                                    // A tranche lacking its id is logged and skipped; the reply
                                    // can still return true if the signature is present.
                                    Log.error("Missing tranche Id for " + opcode);
				}
                            }
			    // The signature check comes after the loop, so even if every tranche was dropped
			    // the reply succeeds as long as a signature exists.
			    Element sigElt = savElt.element("signature");
			    if (sigElt == null) {
				Log.error("Missing signature for " + opcode);
                                return(false);
			    } else {
				setSignature(sigElt.getTextTrim());
			    }
			} else if (opcode.equalsIgnoreCase("REP_account_details")) {
                            // account details request processed
                            Element bIdElt = savElt.element("bettorId");
                            // The account-details reply needs every scalar element below; the
                            // policy and pendDeploy lists that follow are optional and may be
                            // empty.
                            if (bIdElt == null) {
                                Log.error("Missing bettorId for " + opcode);
                                return(false);
			    } else {
                                setBettorId(Integer.parseInt(bIdElt.getTextTrim()));
                            }
                            Element actElt = savElt.element("active");
                            if (actElt == null) {
                                Log.error("Missing active status for " + opcode);
                                return(false);
			    } else {
                                // Any text other than true, in any case, makes the account
                                // inactive.
                                setActive(Boolean.parseBoolean(actElt.getTextTrim()));
                            }
                            Element bankElt = savElt.element("bankroll");
                            if (bankElt == null) {
                                Log.error("Missing bankroll for " + opcode);
                                return(false);
			    } else {
                                // A negative bankroll is parsed but discarded by setBankroll, so
                                // the old value stays while the reply still succeeds.
                                setBankroll(Double.parseDouble(bankElt.getText()));
                            }
                            Element addElt = savElt.element("additions");
                            if (addElt == null) {
                                Log.error("Missing additions for " + opcode);
                                return(false);
			    } else {
				setAdditions(Double.parseDouble(addElt.getText()));
                            }
                            Element subElt = savElt.element("subtractions");
                            if (subElt == null) {
                                Log.error("Missing subtractions for " + opcode);
                                return(false);
			    } else {
				setSubtractions(Double.parseDouble(subElt.getText()));
                            }
                            Element btcElt = savElt.element("btcChipStart");
                            if (btcElt == null) {
                                Log.error("Missing btcChipStart for " + opcode);
                                return(false);
                            } else {
				setBTCChipStart(Double.parseDouble(btcElt.getText()));
                            }
                            Element szElt = savElt.element("trancheSize");
                            if (szElt == null) {
                                Log.error("Missing trancheSize for " + opcode);
                                return(false);
                            } else {
				// Float.parseFloat, like Double.parseDouble, ignores surrounding whitespace, so
				// untrimmed text is fine here; the setter then drops zero or negative sizes.
				setTrancheSize(Float.parseFloat(szElt.getText()));
                            }
                            Element vfqElt = savElt.element("useVFQ");
                            if (vfqElt == null) {
                                Log.error("Missing useVFQ for " + opcode);
                                return(false);
                            } else {
				setUseVFQ(Boolean.parseBoolean(vfqElt.getTextTrim()));
                            }
                            Element firstElt = savElt.element("firstToss");
                            if (firstElt == null) {
                                Log.error("Missing firstToss for " + opcode);
                                return(false);
                            } else {
				// Long.parseLong requires the trimmed text; a value of 0 is parsed but rejected by
				// setFirstToss.
				setFirstToss(Long.parseLong(firstElt.getTextTrim()));
                            }
                            Element lastElt = savElt.element("lastToss");
                            if (lastElt == null) {
                                Log.error("Missing lastToss for " + opcode);
                                return(false);
                            } else {
				setLastToss(Long.parseLong(lastElt.getTextTrim()));
                            }
                            Element highElt = savElt.element("highValue");
                            if (highElt == null) {
                                Log.error("Missing highValue for " + opcode);
                                return(false);
                            } else {
				// A high value of 0 is parsed and then ignored because setHighValue needs a value
				// above zero.
				setHighValue(Double.parseDouble(highElt.getText()));
                            }
                            Element hTossElt = savElt.element("highToss");
                            if (hTossElt == null) {
                                Log.error("Missing highToss for " + opcode);
                                return(false);
                            } else {
				setHighToss(Long.parseLong(hTossElt.getTextTrim()));
                            }
                            Element lowElt = savElt.element("lowValue");
                            if (lowElt == null) {
                                Log.error("Missing lowValue for " + opcode);
                                return(false);
                            } else {
				setLowValue(Double.parseDouble(lowElt.getText()));
                            }
                            Element lTossElt = savElt.element("lowToss");
                            if (lTossElt == null) {
                                Log.error("Missing lowToss for " + opcode);
                                return(false);
                            } else {
				setLowToss(Long.parseLong(lTossElt.getTextTrim()));
                            }
                            Element whTossesElt = savElt.element("wholenessTosses");
                            if (whTossesElt == null) {
                                Log.error("Missing wholenessTosses for " + opcode);
                                return(false);
                            } else {
				// A wholeness count of -1 is kept as the marker value; anything below it is
				// ignored by the setter.
				setWholenessTosses(Integer.parseInt(whTossesElt.getTextTrim()));
                            }
                            Element lastWhElt = savElt.element("lastWhChkToss");
                            if (lastWhElt == null) {
                                Log.error("Missing lastWhChkToss for " + opcode);
                                return(false);
                            } else {
				setLastWhChkToss(Long.parseLong(lastWhElt.getTextTrim()));
                            }
                            Element profElt = savElt.element("profitTarget");
                            if (profElt == null) {
                                Log.error("Missing profitTarget for " + opcode);
                                return(false);
                            } else {
				setProfitTarget(Float.parseFloat(profElt.getText()));
                            }
                            Element stopElt = savElt.element("stopLoss");
                            if (stopElt == null) {
                                Log.error("Missing stopLoss for " + opcode);
                                return(false);
                            } else {
				setStopLoss(Float.parseFloat(stopElt.getText()));
                            }
                            Element saleElt = savElt.element("salePolicy");
                            if (saleElt == null) {
                                Log.error("Missing salePolicy for " + opcode);
                                return(false);
                            } else {
				// The boolean from setSalePolicy is not consulted, so a fragment without ## leaves
				// the sale policy as it was and parsing carries on.
				setSalePolicy(saleElt.getTextTrim());
                            }
                            Element purchElt = savElt.element("purchPolicy");
                            if (purchElt == null) {
                                Log.error("Missing purchPolicy for " + opcode);
                                return(false);
                            } else {
				// As with the sale policy, a fragment lacking ## is ignored without failing the
				// reply.
				setPurchPolicy(purchElt.getTextTrim());
                            }

                            Iterator policyIt;
                            Element policyElt;
                            // Each policy element is validated on its own; an invalid one is
                            // logged and skipped while the others are still added.
                            for (policyIt = savElt.elementIterator("policy"); policyIt.hasNext();) {
				policyElt = (Element) policyIt.next();
				String pId = policyElt.attributeValue("id");
                                if (pId != null && !pId.isEmpty()) {
                                    // Policy ids are parsed as short, limiting them to -32768
                                    // through 32767; for example 40000 throws
                                    // NumberFormatException out of this method.
                                    DiscountPolicy pol = new DiscountPolicy(Short.parseShort(pId.trim()));
                                    Element typeElt = policyElt.element("type");
                                    if (typeElt == null) {
                                        Log.error("Missing type for pId " + pId);
                                    } else {
                                        String pTyp = typeElt.getTextTrim();
                                        // The type must match purchase or sale exactly, case
                                        // included; "Sale" is logged as illegal and the policy is
                                        // dropped.
                                        if (!pTyp.equals(M_PolicyPurch)
                                                && !pTyp.equals(M_PolicySale)) {
                                            Log.error("Illegal policy type for pId " + pId);
					} else {
                                            pol.m_Type = pTyp;
                                            Element nameElt = policyElt.element("name");
                                            if (nameElt == null) {
                                                Log.error("Missing name for pId " + pId);
                                            } else {
                                                pol.m_Name = nameElt.getTextTrim();
                                                Element specElt = policyElt.element("spec");
                                                if (specElt == null) {
                                                    Log.error("Missing spec for pid " + pId);
                                                } else {
                                                    pol.m_Spec = specElt.getTextTrim();
                                                    // A policy reaches the list only after type, name
                                                    // and spec have all been read and the type accepted.
                                                    addDiscountPolicy(pol);
						}
                                            }
					}
                                    }
                                } else {
                                    Log.error("Missing policy Id for " + opcode);
                                }
                            }

                            Iterator deployIt;
                            Element deployElt;
                            // The pending deployments are the only part of this method that
                            // catches number format errors; a bad bankroll or ratio skips just
                            // that entry.
                            for (deployIt = savElt.elementIterator("pendDeploy"); deployIt.hasNext();) {
				deployElt = (Element) deployIt.next();
				String tossId = deployElt.attributeValue("toss");
                                if (tossId != null && !tossId.isEmpty()) {
                                    // The toss attribute is parsed outside the try blocks, so a
                                    // non-numeric toss throws NumberFormatException out of the
                                    // method rather than skipping the entry.
                                    long toss = Long.parseLong(tossId.trim());
                                    QueuedDeploy qEntry = new QueuedDeploy(toss);
                                    Element amtElt = deployElt.element("bankroll");
                                    if (amtElt == null) {
                                        Log.error("Missing pendDeploy bankroll for " + opcode);
                                    } else {
                                        double amt = 0.0;
                                        // A bad number here is logged and continue moves on to the
                                        // next pendDeploy element, so the half-built entry is
                                        // discarded.
                                        try {
                                            amt = Double.parseDouble(amtElt.getText());
                                            qEntry.m_Bankroll = amt;
					} catch (NumberFormatException nfe) {
                                            Log.error("Illegal pendDeploy bankroll value, " + amtElt, nfe);
                                            // Skipping here also bypasses addQueuedDeployment
                                            // below, which is why no partial entry reaches the
                                            // queue.
                                            continue;
					}
                                        Element ratioElt = deployElt.element("IBratio");
                                        if (ratioElt == null) {
                                            Log.error("Missing pendDeploy IBratio for " + opcode);
                                        } else {
                                            float ratio = 0.0f;
                                            try {
                                                // The ratio is read as a float to match the
                                                // QueuedDeploy field; a parse failure drops the
                                                // entry in the same way as a bad bankroll.
                                                ratio = Float.parseFloat(ratioElt.getText());
                                                qEntry.m_IBRatio = ratio;
					    } catch (NumberFormatException nfe) {
                                                Log.error("Illegal pendDeploy IBratio value, " + ratioElt, nfe);
                                                continue;
					    }
                                            // Only entries whose toss, bankroll and ratio all
                                            // parsed are queued.
                                            addQueuedDeployment(qEntry);
					}
                                    }
                                } else {
                                    Log.error("Missing pendDeploy toss for " + opcode);
                                }
                            }
			    Element sigElt = savElt.element("signature");
			    if (sigElt == null) {
				Log.error("Missing signature for " + opcode);
                                return(false);
			    } else {
				setSignature(sigElt.getTextTrim());
			    }
                        } else if (opcode.equalsIgnoreCase("REP_details_config")) {
                            // details configuration modified
                            Element szElt = savElt.element("trancheSize");
                            if (szElt == null) {
                                Log.error("Missing trancheSize for " + opcode);
                                return(false);
                            } else {
				// This reply carries only the configurable settings; the same setter rules apply,
				// so rejected values leave earlier settings in place.
				setTrancheSize(Float.parseFloat(szElt.getText()));
                            }
                            Element profElt = savElt.element("profitTarget");
                            if (profElt == null) {
                                Log.error("Missing profitTarget for " + opcode);
                                return(false);
                            } else {
				setProfitTarget(Float.parseFloat(profElt.getText()));
                            }
                            Element stopElt = savElt.element("stopLoss");
                            if (stopElt == null) {
                                Log.error("Missing stopLoss for " + opcode);
                                return(false);
                            } else {
				setStopLoss(Float.parseFloat(stopElt.getText()));
                            }
                            Element saleElt = savElt.element("salePolicy");
                            if (saleElt == null) {
                                Log.error("Missing salePolicy for " + opcode);
                                return(false);
                            } else {
				setSalePolicy(saleElt.getTextTrim());
                            }
                            Element purchElt = savElt.element("purchPolicy");
                            if (purchElt == null) {
                                Log.error("Missing purchPolicy for " + opcode);
                                return(false);
                            } else {
				setPurchPolicy(purchElt.getTextTrim());
                            }
                            Element vfqElt = savElt.element("useVFQ");
                            if (vfqElt == null) {
                                Log.error("Missing useVFQ for " + opcode);
                                return(false);
                            } else {
				setUseVFQ(Boolean.parseBoolean(vfqElt.getTextTrim()));
                            }
			    Element sigElt = savElt.element("signature");
			    if (sigElt == null) {
				Log.error("Missing signature for " + opcode);
                                return(false);
			    } else {
				setSignature(sigElt.getTextTrim());
			    }
                        } else if (opcode.equalsIgnoreCase("REP_betting_init")) {
                            // betting initiation succeeded
                            Element bIdElt = savElt.element("bettorId");
                            // A betting-init reply needs bettorId, bankroll and signature; a
                            // missing one returns false after any earlier values have been stored.
                            if (bIdElt == null) {
                                Log.error("Missing bettorId for " + opcode);
                                return(false);
			    } else {
                                setBettorId(Integer.parseInt(bIdElt.getTextTrim()));
                            }
			    Element bankElt = savElt.element("bankroll");
			    if (bankElt == null) {
				Log.error("Missing bankroll for " + opcode);
                                return(false);
			    } else {
				setBankroll(Double.parseDouble(bankElt.getText()));
                            }
			    Element sigElt = savElt.element("signature");
			    if (sigElt == null) {
				Log.error("Missing signature for " + opcode);
                                return(false);
			    } else {
				setSignature(sigElt.getTextTrim());
			    }
			} else if (opcode.equalsIgnoreCase("REP_betting_ended")) {
                            // betting termination succeeded
                            Element btcElt = savElt.element("btcBalance");
                            // Both balance fields are required; negative values pass parsing but
                            // are dropped by their setters.
                            if (btcElt == null) {
                                Log.error("Missing btcBalance for " + opcode);
                                return(false);
                            } else {
				setBTCBalance(Double.parseDouble(btcElt.getText()));
                            }
                            Element vfqElt = savElt.element("vfqTotal");
                            if (vfqElt == null) {
                                Log.error("Missing vfqTotal for " + opcode);
                                return(false);
                            } else {
				setVFQTotal(Double.parseDouble(vfqElt.getText()));
                            }
			    Element sigElt = savElt.element("signature");
			    if (sigElt == null) {
				Log.error("Missing signature for " + opcode);
                                return(false);
			    } else {
				setSignature(sigElt.getTextTrim());
			    }
                        } else if (opcode.equalsIgnoreCase("REP_tranche_modified")) {
                            // tranche modified
                            Element btcElt = savElt.element("btcBalance");
                            // Only the reserve balance and the signature are read for a tranche
                            // modification.
                            if (btcElt == null) {
                                Log.error("Missing btcBalance for " + opcode);
                                return(false);
                            } else {
				setBTCBalance(Double.parseDouble(btcElt.getText()));
                            }
			    Element sigElt = savElt.element("signature");
			    if (sigElt == null) {
				Log.error("Missing signature for " + opcode);
                                return(false);
			    } else {
				setSignature(sigElt.getTextTrim());
			    }
                        } else if (opcode.equalsIgnoreCase("REP_stats")) {
                            // Stats processed
                            Element cntElt = savElt.element("bettorCount");
                            // The stats reply fills seven scalars in a fixed order; the first
                            // missing element stops parsing and returns false.
                            if (cntElt == null) {
                                Log.error("Missing bettorCount for " + opcode);
                                return(false);
                            } else {
				setBettorCount(Integer.parseInt(cntElt.getTextTrim()));
                            }
                            Element nextElt = savElt.element("nextToss");
                            if (nextElt == null) {
                                Log.error("Missing nextToss for " + opcode);
                                return(false);
                            } else {
				setNextToss(Long.parseLong(nextElt.getTextTrim()));
                            }
                            Element secsElt = savElt.element("tossSeconds");
                            if (secsElt == null) {
                                Log.error("Missing tossSeconds for " + opcode);
                                return(false);
                            } else {
				setTossSeconds(Integer.parseInt(secsElt.getTextTrim()));
                            }
                            Element rateElt = savElt.element("tossRate");
                            if (rateElt == null) {
                                Log.error("Missing tossRate for " + opcode);
                                return(false);
                            } else {
				// Byte.parseByte limits the rate to -128 through 127 before setTossRate narrows it
				// further to 1 through 127.
				setTossRate(Byte.parseByte(rateElt.getTextTrim()));
                            }
                            Element ratioElt = savElt.element("IBratio");
                            if (ratioElt == null) {
                                Log.error("Missing IBratio for " + opcode);
                                return(false);
                            } else {
				// A ratio of 0 is parsed but rejected by setIBRatio, while the VFQ ratio below
				// accepts 0.
				setIBRatio(Double.parseDouble(ratioElt.getText()));
                            }
                            Element vratioElt = savElt.element("VFQratio");
                            if (vratioElt == null) {
                                Log.error("Missing VFQratio for " + opcode);
                                return(false);
                            } else {
				// Zero is a valid VFQ ratio under its setter, unlike the IB ratio.
				setVFQRatio(Double.parseDouble(vratioElt.getText()));
                            }
                            Element whTossesElt = savElt.element("wholenessTosses");
                            if (whTossesElt == null) {
                                Log.error("Missing wholenessTosses for " + opcode);
                                return(false);
                            } else {
				setWholenessTosses(Integer.parseInt(whTossesElt.getTextTrim()));
                            }
			    Element sigElt = savElt.element("signature");
			    if (sigElt == null) {
				Log.error("Missing signature for " + opcode);
                                return(false);
			    } else {
				setSignature(sigElt.getTextTrim());
			    }
                        } else if (opcode.equalsIgnoreCase("REP_order_book")) {
                            // order book retrieved
                            Iterator orderIt;
                            Element orderElt;
                            // Orders are validated one by one; an order missing a child element is
                            // logged and omitted, and the remaining orders still load.
                            for (orderIt = savElt.elementIterator("order"); orderIt.hasNext();) {
                                orderElt = (Element) orderIt.next();
				String oId = orderElt.attributeValue("id");
                                if (oId != null && !oId.isEmpty()) {
                                    // The order id must be a valid int after trimming; otherwise
                                    // NumberFormatException leaves the method.
                                    OpenOrder ord = new OpenOrder(Integer.parseInt(oId.trim()));
                                    Element trancheElt = orderElt.element("trancheId");
                                    if (trancheElt == null) {
                                        Log.error("Missing trancheId for oId " + oId);
				    } else {
                                        ord.m_TrancheId = Integer.parseInt(trancheElt.getTextTrim());
                                        Element ibElt = orderElt.element("ib");
                                        if (ibElt == null) {
                                            Log.error("Missing ib for oId " + oId);
                                        } else {
                                            ord.m_IB = Double.parseDouble(ibElt.getText());
                                            Element firstElt = orderElt.element("firstToss");
                                            if (firstElt == null) {
                                                Log.error("Missing firstToss for oId " + oId);
                                            } else {
                                                ord.m_FirstToss = Long.parseLong(firstElt.getTextTrim());
                                                Element ageElt = orderElt.element("age");
                                                if (ageElt == null) {
                                                    Log.error("Missing age for oId " + oId);
                                                } else {
                                                    // Age is parsed as a byte, so values outside -128
                                                    // through 127 throw out of this method.
                                                    ord.m_Age = Byte.parseByte(ageElt.getTextTrim());
                                                    Element saleElt = orderElt.element("salePolicy");
                                                    if (saleElt == null) {
                                                        Log.error("Missing salePolicy for oId " + oId);
                                                    } else {
                                                        ord.m_SalePolicy = saleElt.getTextTrim();
                                                        Element buyElt = orderElt.element("purchPolicy");
                                                        if (buyElt == null) {
                                                            Log.error("Missing purchPolicy for oId " + oId);
                                                        } else {
                                                            ord.m_PurchPolicy = buyElt.getTextTrim();
                                                            
                                                            // An order is added only once its purchase policy,
                                                            // the last required child, has been read.
                                                            addOpenOrder(ord);
						    }
                                                }
                                            }
                                        }
				    }
                                    }
                                } else {
                                    Log.error("Missing order Id for " + opcode);
				}
                            }
			    Element sigElt = savElt.element("signature");
			    if (sigElt == null) {
				Log.error("Missing signature for " + opcode);
                                return(false);
			    } else {
				setSignature(sigElt.getTextTrim());
			    }
                        } else if (opcode.equalsIgnoreCase("REP_account_hist")) {
                            // account history processed
                            Iterator histIt;
                            Element histElt;
                            // Each history row is added only if all of its eleven required child
                            // elements are present; a row with any missing child is logged and
                            // left out.
                            for (histIt = savElt.elementIterator("history"); histIt.hasNext();) {
                                histElt = (Element) histIt.next();
				String tss = histElt.attributeValue("toss");
                                if (tss != null && !tss.isEmpty()) {
                                    long toss = Long.parseLong(tss.trim());
                                    // The toss attribute is trimmed and parsed as a long; an empty
                                    // or missing attribute is logged and the row skipped.
                                    AccountHistory hist = new AccountHistory(toss);
                                    Element btcElt = histElt.element("btcBal");
                                    if (btcElt == null) {
                                        Log.error("Missing btcBal for toss " + tss);
                                    } else {
                                        hist.m_BtcBal = Double.parseDouble(btcElt.getText());
                                        Element btcChipElt = histElt.element("btcChipBal");
                                        if (btcChipElt == null) {
                                            Log.error("Missing btcChipBal for toss " + tss);
                                        } else {
                                            hist.m_BtcChipBal = Double.parseDouble(btcChipElt.getText());
                                            Element ibElt = histElt.element("ibBal");
                                            if (ibElt == null) {
                                                Log.error("Missing ibBal for toss " + tss);
                                            } else {
                                                hist.m_IBBal = Double.parseDouble(ibElt.getText());
                                                Element vfqElt = histElt.element("vfqBal");
                                                if (vfqElt == null) {
                                                    Log.error("Missing vfqBal for toss " + tss);
                                                } else {
                                                    hist.m_VFQBal = Double.parseDouble(vfqElt.getText());
                                                    Element addsElt = histElt.element("additions");
                                                    if (addsElt == null) {
                                                        Log.error("Missing BTC additions for toss " + tss);
                                                    } else {
                                                        hist.m_Additions = Double.parseDouble(addsElt.getText());
                                                        Element subElt = histElt.element("subtractions");
                                                        if (subElt == null) {
                                                            Log.error("Missing subtractions for toss " + tss);
                                                        } else {
                                                            hist.m_Subtractions = Double.parseDouble(subElt.getText());
                                                            Element ratioElt = histElt.element("IBratio");
                                                            if (ratioElt == null) {
                                                                Log.error("Missing IBratio for toss " + tss);
                                                            } else {
                                                                hist.m_IBRatio = Double.parseDouble(ratioElt.getText());
                                                                Element profElt = histElt.element("profitTarget");
                                                                if (profElt == null) {
                                                                    Log.error("Missing profitTarget for toss " + tss);
                                                                } else {
                                                                    hist.m_ProfitTarget = Float.parseFloat(profElt.getText());
                                                                    Element stopElt = histElt.element("stopLoss");
                                                                    if (stopElt == null) {
                                                                        Log.error("Missing stopLoss for toss " + tss);
                                                                    } else {
                                                                        hist.m_StopLoss = Float.parseFloat(stopElt.getText());
                                                                        Element tCntElt = histElt.element("trancheCount");
                                                                        if (tCntElt == null) {
                                                                            Log.error("Missing trancheCount for toss " + tss);
                                                                        } else {
                                                                            // The tranche count needs trimmed text because
                                                                            // Integer.parseInt does not accept whitespace.
                                                                            hist.m_TrancheCount = Integer.parseInt(tCntElt.getTextTrim());
                                                                            Element szElt = histElt.element("trancheSize");
                                                                            if (szElt == null) {
                                                                                Log.error("Missing trancheSize for toss " + tss);
                                                                            } else {
                                                                                hist.m_TrancheSize = Float.parseFloat(szElt.getText());
                                                                                // Rows are appended in document order, with no
                                                                                // duplicate-toss check.
                                                                                addAccountHistory(hist);
									    }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    Log.error("Missing toss for " + opcode);
				}
                            }
			    Element sigElt = savElt.element("signature");
			    if (sigElt == null) {
				Log.error("Missing signature for " + opcode);
                                return(false);
			    } else {
				setSignature(sigElt.getTextTrim());
			    }
                        } else if (opcode.equalsIgnoreCase("REP_tranche_hist")) {
                            // tranche history processed
                            Iterator trancheIt;
                            Element trancheElt;
                            // Histories are nested: each tranche element holds history children,
                            // and every child inherits the tranche's id.
                            for (trancheIt = savElt.elementIterator("tranche"); trancheIt.hasNext();) {
				trancheElt = (Element) trancheIt.next();
				String tId = trancheElt.attributeValue("id");
                                if (tId != null && !tId.isEmpty()) {
                                    // The id is parsed once per tranche and shared by all history
                                    // rows inside it, which is how getXML's grouping by tranche id
                                    // can rebuild the same nesting.
                                    int trId = Integer.parseInt(tId.trim());
                                    Iterator histIt;
                                    Element histElt;
                                    // An empty tranche element contributes no rows and produces no
                                    // error.
                                    for (histIt = trancheElt.elementIterator("history"); histIt.hasNext();) {
                                        histElt = (Element) histIt.next();
					String tss = histElt.attributeValue("toss");
                                        if (tss != null && !tss.isEmpty()) {
                                            long toss = Long.parseLong(tss.trim());
                                            // Each row records both the parent tranche id and its
                                            // own toss, so the flat list keeps enough to regroup
                                            // rows by tranche.
                                            TrancheHistory hist = new TrancheHistory(trId, toss);
                                            Element btcElt = histElt.element("btcBal");
                                            if (btcElt == null) {
                                                Log.error("Missing btcBal for tId " + tId + " toss " + tss);
                                            } else {
                                                hist.m_BtcBal = Double.parseDouble(btcElt.getText());
                                                Element btcChipElt = histElt.element("btcChipBal");
                                                if (btcChipElt == null) {
                                                    Log.error("Missing btcChipBal for tId " + tId + " toss " + tss);
                                                } else {
                                                    hist.m_BtcChipBal = Double.parseDouble(btcChipElt.getText());
                                                    Element ibElt = histElt.element("ibBal");
                                                    if (ibElt == null) {
                                                        Log.error("Missing ibBal for tId " + tId + " toss " + tss);
                                                    } else {
                                                        hist.m_IBBal = Double.parseDouble(ibElt.getText());
                                                        Element addsElt = histElt.element("additions");
                                                        if (addsElt == null) {
                                                            Log.error("Missing BTC additions for tId " + tId + " toss " + tss);
                                                        } else {
                                                            hist.m_Additions = Double.parseDouble(addsElt.getText());
                                                            Element ratioElt = histElt.element("IBratio");
                                                            if (ratioElt == null) {
                                                                Log.error("Missing IBratio for tId " + tId + " toss " + tss);
                                                            } else {
                                                                hist.m_IBRatio = Double.parseDouble(ratioElt.getText());
                                                                Element bonusElt = histElt.element("bonus");
                                                                if (bonusElt == null) {
                                                                    Log.error("Missing bonus for tId " + tId + " toss " + tss);
                                                                } else {
                                                                    hist.m_Bonus = Boolean.parseBoolean(bonusElt.getTextTrim());
                                                                    Element activeElt = histElt.element("active");
                                                                    if (activeElt == null) {
                                                                        Log.error("Missing active for tId " + tId + " toss " + tss);
									} else {
                                                                        hist.m_Active = Boolean.parseBoolean(activeElt.getTextTrim());
                                                                        // A row is added only after btcBal, btcChipBal,
                                                                        // ibBal, additions, IBratio, bonus and active have
                                                                        // all been read.
                                                                        addTrancheHistory(hist);
									}
                                                                }
                                                            }
                                                        }
                                                    }
                                                }							
                                            }
                                        } else {
                                            // A history row without a toss is logged and skipped;
                                            // the rest of that tranche's rows still load.
                                            Log.error("Missing toss for " + opcode);
					}
                                    }
                                } else {
                                    Log.error("Missing tranche Id for " + opcode);
				}
                            }
			    Element sigElt = savElt.element("signature");
			    if (sigElt == null) {
				Log.error("Missing signature for " + opcode);
                                return(false);
			    } else {
				setSignature(sigElt.getTextTrim());
			    }
                        } else {
                            // Unknown opcodes fail the parse after the opcode has already been
                            // stored by setOpcode.
                            Log.error("Unrecognized reply opcode, " + opcode);
                            return(false);
			}
                    } else {
                        // Reached for null input or input not starting with <svmBlock>; no field
                        // is changed in that case.
                        Log.error("Missing or improper ABC block, cannot parse");
                        return(false);
		    }
                // Success is reached by any recognised opcode whose required elements were found;
                // REP_logged_out needs no elements at all.
                return(true);
	}
        
	/**
	 * This is the SVMBlock body.
	 * 
	 * @return SVMBlock body between blockStart and body XML tags.
	 */
	@Override
	public String getXML() {
		// Starts with 2048 characters of room; the two history branches enlarge it further because
		// they can emit many rows.
		StringBuilder xml = new StringBuilder(2048);
		
                // extract the elements
                xml.append("<opcode>" + m_Opcode + "</opcode>");
                // Error blocks write only errcode and errmsg after the opcode; no body fields are
                // written for them.
                if (m_IsError) {
                    xml.append("<errcode>" + m_ErrCode + "</errcode>");
                    xml.append("<errmsg>" + m_ErrMsg + "</errmsg>");
                } else {
                    // Locale.US fixes the decimal point to a full stop whatever the default locale
                    // is; the cast gives access to DecimalFormat-specific settings.
                    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                    // With minimum and maximum both at 4, every value gets exactly four decimals
                    // after rounding; for example 0.123456 becomes 0.1235 and 2 becomes 2.0000.
                    df.setMaximumFractionDigits(4);
                    df.setMinimumFractionDigits(4);
                    // A grouping size of 0 suppresses thousands separators, so 1234567.891 is
                    // written as 1234567.8910 rather than 1,234,567.8910.
                    df.setGroupingSize(0);
                    // Opcode matching here is exact-case equals, so only the exact spellings
                    // listed select a branch; any other spelling reaches the final else and logs
                    // an error.
                    if (m_Opcode.equals("REP_create_acct1")
                        || m_Opcode.equals("REP_login_phase1")) {
                        // An empty challenge or plugin class is logged but still written, so the
                        // output always contains both elements in this branch.
                        if (m_Challenge.isEmpty()) {
                            Log.error("Missing challenge for " + m_Opcode);
			}
                        xml.append("<challenge>" + m_Challenge + "</challenge>");
                        if (m_PluginClass.isEmpty()) {
                            Log.error("Missing pluginClass for " + m_Opcode);
			}
                        xml.append("<pluginClass>" + m_PluginClass + "</pluginClass>");
                        // The plugin version is written without any check, mirroring parseBlock
                        // where it is optional.
                        xml.append("<pluginVersion>" + m_PluginVersion + "</pluginVersion>");
                    } else if (m_Opcode.equals("REP_acct_created")
                        || m_Opcode.equals("REP_logged_in")) {
                        if (m_SessionId.isEmpty()) {
                            Log.error("Missing sessionId for " + m_Opcode);
			}
                        xml.append("<sessionId>" + m_SessionId + "</sessionId>");
                    } else if (m_Opcode.equals("REP_logged_out")) {
                        // nothing for this one
                    } else if (m_Opcode.equals("REP_wallet_xfer")) {
                        // The transaction id is written as a plain integer while balances further
                        // down go through the four-decimal format.
                        xml.append("<transId>" + m_TransId + "</transId>");
                        xml.append("<walletId>" + m_WalletId + "</walletId>");
                    } else if (m_Opcode.equals("REP_xfer_confirmed")) {
                        xml.append("<transId>" + m_TransId + "</transId>");
                        // The new balance uses the shared four-decimal format, so 12.5 is written
                        // as 12.5000.
                        xml.append("<newBal>" + df.format(m_NewBal) + "</newBal>");
                    } else if (m_Opcode.equals("REP_balances")) {
                        xml.append("<bettorId>" + m_BettorId + "</bettorId>");
                        xml.append("<btcTotal>" + df.format(m_BTCTotal) + "</btcTotal>");
                        xml.append("<ibTotal>" + df.format(m_IBTotal) + "</ibTotal>");
                        xml.append("<vfqTotal>" + df.format(m_VFQTotal) + "</vfqTotal>");
                    } else if (m_Opcode.equals("REP_tranches")) {
                        xml.append("<btcBalance>" + df.format(m_BTCBalance) + "</btcBalance>");
                        // Tranches are written in list order, one element per entry, with every
                        // child present regardless of value.
                        for (Tranche tra : m_Tranches) {
                            xml.append("<tranche id=\"" + tra.m_TrancheId + "\">");
                            xml.append("<btc>"
				    + df.format(tra.m_BTC) + "</btc>");
                            xml.append("<ib>"
				    + df.format(tra.m_IB) + "</ib>");
                            xml.append("<startBtc>"
				    + df.format(tra.m_StartBTC) + "</startBtc>");
                            xml.append("<additions>"
				    + df.format(tra.m_Additions) + "</additions>");
                            xml.append("<active>"
				    + Boolean.toString(tra.m_Active) + "</active>");
                            // Byte and int counters are concatenated as plain integers, without
                            // the decimal format.
                            xml.append("<iteration>"
                                + tra.m_Iteration + "</iteration>");
                            xml.append("<betIncrement>"
				    + df.format(tra.m_BetIncrement) + "</betIncrement>");
                            xml.append("<losses>"
                                + tra.m_Losses + "</losses>");
                            // The open order number is written as-is, giving the same text
                            // parseBlock turns back into an int.
                            xml.append("<openOrder>"
                                + tra.m_OpenOrder + "</openOrder>");
                            xml.append("<bonus>"
				    + Boolean.toString(tra.m_Bonus) + "</bonus>");
                            xml.append("</tranche>");
                        }
                    } else if (m_Opcode.equals("REP_account_details")) {
                        xml.append("<bettorId>" + m_BettorId + "</bettorId>");
                        xml.append("<active>"
				+ Boolean.toString(m_Active) + "</active>");
                        xml.append("<bankroll>" + df.format(m_Bankroll) + "</bankroll>");
                        xml.append("<additions>" + df.format(m_Additions) + "</additions>");
                        xml.append("<subtractions>" + df.format(m_Subtractions) + "</subtractions>");
                        xml.append("<btcChipStart>"
				+ df.format(m_BTCChipStart) + "</btcChipStart>");
                        xml.append("<trancheSize>"
				+ df.format(m_TrancheSize) + "</trancheSize>");
                        xml.append("<useVFQ>"
				+ Boolean.toString(m_UseVFQ) + "</useVFQ>");
                        xml.append("<firstToss>" + m_FirstToss + "</firstToss>");
                        xml.append("<lastToss>" + m_LastToss + "</lastToss>");
                        xml.append("<highValue>" + df.format(m_HighValue) + "</highValue>");
                        xml.append("<highToss>" + m_HighToss + "</highToss>");
                        xml.append("<lowValue>" + df.format(m_LowValue) + "</lowValue>");
                        xml.append("<lowToss>" + m_LowToss + "</lowToss>");
                        xml.append("<wholenessTosses>" + m_WholenessTosses + "</wholenessTosses>");
                        xml.append("<lastWhChkToss>" + m_LastWhChkToss + "</lastWhChkToss>");
                        // From here on at least two decimals are used, while the maximum stays at
                        // four; for example 12.5 becomes 12.50 and 0.125 stays 0.125.
                        df.setMinimumFractionDigits(2);
                        xml.append("<profitTarget>"
				+ df.format(m_ProfitTarget) + "</profitTarget>");
                        xml.append("<stopLoss>"
				+ df.format(m_StopLoss) + "</stopLoss>");
                        xml.append("<salePolicy>"
				+ m_SalePolicy + "</salePolicy>");
                        xml.append("<purchPolicy>"
				+ m_PurchPolicy + "</purchPolicy>");
                        // Every stored policy is written, in list order, with its id as an
                        // attribute.
                        for (DiscountPolicy dPol : m_Policies) {
                            xml.append("<policy id=\"" + dPol.m_PolicyId + "\">");
                            xml.append("<type>"
				+ dPol.m_Type + "</type>");
                            xml.append("<name>"
				+ dPol.m_Name + "</name>");
                            xml.append("<spec>"
				+ dPol.m_Spec + "</spec>");
                            xml.append("</policy>");
                        }
                        // The minimum decimals are switched per entry: 4 for the bankroll and 2
                        // for the ratio, so a bankroll of 3 is written 3.0000 and a ratio of 1.5
                        // is written 1.50.
                        for (QueuedDeploy qEntry : m_QueuedDeployments) {
                            xml.append("<pendDeploy toss=\"" + qEntry.m_Toss + "\">");
                            df.setMinimumFractionDigits(4);
                            xml.append("<bankroll>"
				+ df.format(qEntry.m_Bankroll) + "</bankroll>");
                            // The lower minimum applies to the ratio and stays in effect until the
                            // next entry resets it.
                            df.setMinimumFractionDigits(2);
                            xml.append("<IBratio>"
				+ df.format(qEntry.m_IBRatio) + "</IBratio>");
                            xml.append("</pendDeploy>");
                        }
                    } else if (m_Opcode.equals("REP_details_config")) {
                        // In this branch the formatter still has its initial four-decimal minimum,
                        // so the profit target is written as, for example, 5.0000 rather than the
                        // 5.00 used in account details.
                        xml.append("<trancheSize>"
				+ df.format(m_TrancheSize) + "</trancheSize>");
                        xml.append("<profitTarget>"
				+ df.format(m_ProfitTarget) + "</profitTarget>");
                        xml.append("<stopLoss>"
				+ df.format(m_StopLoss) + "</stopLoss>");
                        xml.append("<salePolicy>"
				+ m_SalePolicy + "</salePolicy>");
                        xml.append("<purchPolicy>"
				+ m_PurchPolicy + "</purchPolicy>");
                        xml.append("<useVFQ>"
				+ Boolean.toString(m_UseVFQ) + "</useVFQ>");
                    } else if (m_Opcode.equals("REP_betting_init")) {
                        xml.append("<bettorId>" + m_BettorId + "</bettorId>");
                        xml.append("<bankroll>" + df.format(m_Bankroll) + "</bankroll>");
                    } else if (m_Opcode.equals("REP_betting_ended")) {
                        xml.append("<btcBalance>" + df.format(m_BTCBalance) + "</btcBalance>");
                        xml.append("<vfqTotal>" + df.format(m_VFQTotal) + "</vfqTotal>");
                    } else if (m_Opcode.equals("REP_stats")) {
                        xml.append("<bettorCount>" + m_BettorCount + "</bettorCount>");
                        xml.append("<nextToss>" + m_NextToss + "</nextToss>");
                        xml.append("<tossSeconds>" + m_TossSeconds + "</tossSeconds>");
                        xml.append("<tossRate>" + m_TossRate + "</tossRate>");
                        // Ratios here use the four-decimal format, so a ratio of 1.5 is written
                        // 1.5000.
                        xml.append("<IBratio>" + df.format(m_IBRatio) + "</IBratio>");
                        xml.append("<VFQratio>" + df.format(m_VFQRatio) + "</VFQratio>");
                        xml.append("<wholenessTosses>" + m_WholenessTosses + "</wholenessTosses>");
                    } else if (m_Opcode.equals("REP_tranche_modified")) {
                        xml.append("<btcBalance>" + df.format(m_BTCBalance) + "</btcBalance>");
                    } else if (m_Opcode.equals("REP_order_book")) {
                        // Orders are written in list order with every child element, matching the
                        // set parseBlock requires for each order.
                        for (OpenOrder oOrd : m_OpenOrders) {
                            xml.append("<order id=\"" + oOrd.m_OrderId + "\">");
                            xml.append("<trancheId>"
				+ oOrd.m_TrancheId + "</trancheId>");
                            xml.append("<ib>"
				+ df.format(oOrd.m_IB) + "</ib>");
                            xml.append("<firstToss>"
                                + oOrd.m_FirstToss + "</firstToss>");
                            xml.append("<age>"
				+ oOrd.m_Age + "</age>");
                            xml.append("<salePolicy>"
				+ oOrd.m_SalePolicy + "</salePolicy>");
                            xml.append("<purchPolicy>"
				+ oOrd.m_PurchPolicy + "</purchPolicy>");
                            xml.append("</order>");
                        }
                    } else if (m_Opcode.equals("REP_account_hist")) {
                        // Account history can be long, so the buffer is grown once up front
                        // instead of by repeated doubling as rows are appended.
                        xml.ensureCapacity(256000);
                        for (AccountHistory hist : m_AccountHistory) {
                            xml.append("<history toss=\"" + hist.m_Toss + "\">");
                            xml.append("<btcBal>"
                                + df.format(hist.m_BtcBal) + "</btcBal>");
                            xml.append("<btcChipBal>"
                                + df.format(hist.m_BtcChipBal) + "</btcChipBal>");
                            xml.append("<ibBal>"
				+ df.format(hist.m_IBBal) + "</ibBal>");
                            xml.append("<vfqBal>"
                                + df.format(hist.m_VFQBal) + "</vfqBal>");
                            xml.append("<additions>"
                                + df.format(hist.m_Additions) + "</additions>");
                            xml.append("<subtractions>"
                                + df.format(hist.m_Subtractions) + "</subtractions>");
                            xml.append("<IBratio>"
				+ df.format(hist.m_IBRatio) + "</IBratio>");
                            xml.append("<profitTarget>"
                                + df.format(hist.m_ProfitTarget) + "</profitTarget>");
                            xml.append("<stopLoss>"
				+ df.format(hist.m_StopLoss) + "</stopLoss>");
                            xml.append("<trancheCount>"
				+ hist.m_TrancheCount + "</trancheCount>");
                            xml.append("<trancheSize>"
				+ df.format(hist.m_TrancheSize) + "</trancheSize>");
                            xml.append("</history>");
                        }
                    } else if (m_Opcode.equals("REP_tranche_hist")) {
                        xml.ensureCapacity(256000);
			// prevH tracks the tranche whose wrapper element is currently open; null means no
			// wrapper is open yet.
			TrancheHistory prevH = null;
                        for (TrancheHistory hist : m_TrancheHistory) {
                            // A new wrapper starts whenever the tranche id differs from the
                            // previous row's. For ids 3, 3, 5 the output is one wrapper for 3
                            // holding two rows, then one for 5; for ids 3, 5, 3 tranche 3 gets two
                            // separate wrappers.
                            if (prevH == null || prevH.m_TrancheId != hist.m_TrancheId) {
                                // Closes the wrapper of the previous tranche before opening the
                                // next; skipped for the first row, when nothing is open.
                                if (prevH != null) xml.append("</tranche>");
                                xml.append("<tranche id=\"" + hist.m_TrancheId + "\">");
				prevH = hist;
                            }
                            // Each row is written inside whichever wrapper is open, and the toss
                            // becomes its attribute.
                            xml.append("<history toss=\"" + hist.m_Toss + "\">");
                            xml.append("<btcBal>"
				+ df.format(hist.m_BtcBal) + "</btcBal>");
                            xml.append("<btcChipBal>"
				+ df.format(hist.m_BtcChipBal) + "</btcChipBal>");
                            xml.append("<ibBal>"
				+ df.format(hist.m_IBBal) + "</ibBal>");
                            xml.append("<additions>"
				+ df.format(hist.m_Additions) + "</additions>");
                            xml.append("<IBratio>"
				+ df.format(hist.m_IBRatio) + "</IBratio>");
                            xml.append("<bonus>"
				+ Boolean.toString(hist.m_Bonus) + "</bonus>");
                            xml.append("<active>"
				+ Boolean.toString(hist.m_Active) + "</active>");
                            xml.append("</history>");
                        }
                        // Closes the last wrapper; with an empty list no wrapper was opened and
                        // nothing is appended.
                        if (prevH != null) xml.append("</tranche>");
                    } else {
                        // Unknown opcodes are logged, and the result then holds only the opcode
                        // element.
                        Log.error("Unrecognized reply opcode, " + m_Opcode);
                    }
                }
		
		// Returns only the body elements, starting with opcode; no enclosing svmBlock element is
		// added here.
		return xml.toString();
	}
	
        /** SVM ABC Automated Betting Client tranche element tag. */
	public final class Tranche extends ABCTranche {
		/** Default Tranche constructor. */
		public Tranche() {
			// Delegates with id 0; being an inner, non-static class, a Tranche can only be created
			// through an enclosing ABCBlock instance.
			this(0);
		}
		
		/** 
		 * Tranche constructor.
		 * 
		 * @param tId tranche Id
		 */
		public Tranche(int tId) {
			// Only the id is set here; every other tranche field keeps whatever value the parent
			// class gives it until parseBlock or a caller assigns it.
			m_TrancheId = tId;
		}
	}
	
        /** SVM ABC Automated Betting Client open order element tag. */
	public final class OpenOrder {
		/**
		 * Public fields are read and written directly by parseBlock and getXML; there are no
		 * accessors or checks.
		 */
		public int m_OrderId;
		public int m_TrancheId;
		public double m_IB;
		public long m_FirstToss;
		public byte m_Age;
                /**
                 * Policy names on an order are plain strings with no ## check, unlike the
                 * block-level policy setters.
                 */
                public String m_SalePolicy;
                public String m_PurchPolicy;
		
		/** Default OpenOrder constructor. */
		public OpenOrder() {
			// Delegates with order id 0; like the other inner classes it needs an enclosing
			// ABCBlock instance.
			this(0);
		}
		
		/** 
		 * OpenOrder constructor.
		 * 
		 * @param oId order Id
		 */
		public OpenOrder(int oId) {
			m_OrderId = oId;
                        // Policies start as empty strings so getXML writes empty elements rather
                        // than the text null for an order whose policies were never set.
                        m_PurchPolicy = "";
                        m_SalePolicy = "";
		}
	}
	
        /** SVM ABC Automated Betting Client discount policy element tag. */
	public final class DiscountPolicy extends org.alrinex.spark.DiscountPolicy {
		/** Default DiscountPolicy constructor. */
		public DiscountPolicy() {
			// Inside ABCBlock the name DiscountPolicy refers to this inner class, which extends
			// the package-level class of the same name.
			this((short) 0);
		}
		
		/** 
		 * DiscountPolicy constructor.
		 * 
		 * @param pId policy Id
		 */
		public DiscountPolicy(short pId) {
			// Spec, name and type start empty so that getXML writes empty elements instead of null
			// for unset values.
			m_PolicyId = pId;
                        m_Spec = "";
                        m_Name = "";
                        m_Type = "";
		}
	}
	
        /** SVM ABC Automated Betting Client account history element tag. */
	public final class AccountHistory {
                /**
                 * Plain holder for one account history row; the fields map one-to-one onto the
                 * child elements that parseBlock reads and getXML writes.
                 */
                public long m_Toss;
                public double m_BtcBal;
		public double m_BtcChipBal;
                public double m_IBBal;
		public double m_VFQBal;
                public double m_Additions;
                public double m_Subtractions;
                public double m_IBRatio;
                public float m_ProfitTarget;
                public float m_StopLoss;
                /**
                 * The tranche count is the one integer field in the row; the rest are doubles or
                 * floats formatted with the shared decimal format.
                 */
                public int m_TrancheCount;
                public float m_TrancheSize;
		
		/** Default account history constructor. */
		public AccountHistory() {
			// Delegates with toss 0; the other fields keep Java defaults of 0.
			this(0);
		}
		
		/** 
		 * AccountHistory constructor.
		 * 
		 * @param toss toss cycle number
		 */
		public AccountHistory(long toss) {
			// Only the toss is set; parseBlock fills the remaining fields before adding the row.
			m_Toss = toss;
		}
	}
	
        /** SVM ABC Automated Betting Client tranche history element tag. */
	public final class TrancheHistory {
                /**
                 * Carries its tranche id, which getXML uses to group consecutive rows under one
                 * tranche element.
                 */
                public int m_TrancheId;
                public long m_Toss;
                public double m_BtcBal;
		public double m_BtcChipBal;
                public double m_IBBal;
                public double m_Additions;
                public double m_IBRatio;
                public boolean m_Bonus;
                public boolean m_Active;
		
		/** Default tranche history constructor. */
		public TrancheHistory() {
			// Delegates with tranche id 0 and toss 0; the booleans default to false.
			this(0, 0);
		}
		
		/** 
		 * TrancheHistory constructor.
		 * 
		 * @param tId tranche Id
		 * @param toss toss cycle number
		 */
		public TrancheHistory(int tId, long toss) {
			// Only the identifying pair is set here; balances and flags are assigned by
			// parseBlock.
			m_TrancheId = tId;
			m_Toss = toss;
		}
	}
	
        /** SVM ABC Automated Betting Client deployment queue element tag. */
	public final class QueuedDeploy {
                /**
                 * Plain holder for one pending deployment keyed by its toss.
                 */
                public long m_Toss;
                public double m_Bankroll;
                /**
                 * The ratio is a float, unlike the double IB ratio on the block itself; parseBlock
                 * reads it with Float.parseFloat to match.
                 */
                public float m_IBRatio;
		
		/** Default deployment queue constructor. */
		public QueuedDeploy() {
			this(0);
		}
		
		/** 
		 * QueuedDeploy constructor.
		 * 
		 * @param toss toss cycle number
		 */
		public QueuedDeploy(long toss) {
			// Only the toss is set; the bankroll and ratio are assigned only after each parses
			// successfully.
			m_Toss = toss;
		}
	}
}
