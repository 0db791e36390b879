package com.torlavio.cerbers.scanner.tools;

import ai.torlavio.solutions.file.scanner.seperate.Separator;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Walks runs of chains that follow one another in the text, such as names listed after a
 * heading: each chain runs from its first token to the token its finder names as its last, and
 * the next chain starts on the token after it.
 */
public final class AddressChainWalker {

    private AddressChainWalker() {
    }

    /**
     * The chains found, in text order, and all their tokens in one list. The walk is finished when
     * it stopped at the end of a chain, not on a token that a chain separator promised to start a
     * further chain, nor on a start token that begins no chain.
     */
    public record ChainResult(List<List<WordToken>> chains, List<WordToken> rest, boolean finished) {
        public boolean isFinished() {
            return finished;
        }
    }

    /**
     * Steps from start one chain at a time. lastOfChain gives null when no chain begins at a
     * token, and canContinue decides whether the token after a chain may begin another.
     */
    public static ChainResult walkChains(WordToken start, Function<WordToken, WordToken> lastOfChain,
                                         Predicate<WordToken> canContinue) {
        List<List<WordToken>> chains = new ArrayList<>();
        List<WordToken> tokens = new ArrayList<>();
        WordToken cursor = start;
        while (cursor != null) {
            WordToken last = lastOfChain.apply(cursor);
            // A token that begins no chain ends the walk. The chains and tokens collected so far
            // are still returned.
            if (last == null) {
                // The walk ends cleanly only where no separator announced another chain.
                boolean finished = !chains.isEmpty() && !isChainSeparator(cursor.getLeadingSeparator());
                return new ChainResult(chains, tokens, finished);
            }
            List<WordToken> chain = new ArrayList<>();
            // The chain is followed with getNext. If last is never reached, the chain takes every
            // token to the end of the text.
            for (WordToken token = cursor; token != null; token = token.getNext()) {
                chain.add(token);
                if (token == last) {
                    break;
                }
            }
            chains.add(chain);
            tokens.addAll(chain);
            cursor = last.getNext();
            // A stop refused by canContinue counts as finished, as does running out of tokens,
            // even though text follows.
            if (cursor != null && !canContinue.test(cursor)) {
                break;
            }
        }
        return new ChainResult(chains, tokens, true);
    }

    /**
     * A comma or semicolon, blanks around it allowed, separates two chains of a list.
     */
    public static boolean isChainSeparator(Separator separator) {
        if (separator == null || separator.getContent() == null) {
            return false;
        }
        // Only blanks are dropped, so " , " counts as a separator but ", -" does not.
        String content = separator.getContent().strip();
        return content.equals(",") || content.equals(";");
    }
}
