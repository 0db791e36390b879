package com.torlavio.graph.algorithms.naivebayes;

import com.torlavio.graph.BayesianNetwork;
import com.torlavio.graph.NetworkQuery;
import com.torlavio.graph.Node;
import com.torlavio.graph.algorithms.NetworkTopology;
import com.torlavio.graph.inference.InconsistentEvidenceException;
import com.torlavio.graph.inference.PosteriorAssessor;
import com.torlavio.graph.inference.QueryWorkspace;

import java.util.function.BiConsumer;

/**
 * The {@link PosteriorAssessor} backend for naive Bayes networks. It answers
 * queries from a {@link NaiveBayesModel} built over the network's CPTs.
 */
public final class NaiveBayesAssessor implements PosteriorAssessor {

   private static final long serialVersionUID = 5761254938473827761L;

   private final transient BayesianNetwork net;

   private transient volatile NaiveBayesModel model;

   private transient volatile long modelVersion;

   private NaiveBayesAssessor(BayesianNetwork net) {
      this.net = net;
      // Built eagerly, so construction throws if the network is not naive Bayes or has a non-CPT
      // node.
      build();
   }

   /**
    * True when the network is naive Bayes and every node carries a valid CPT.
    *
    * @param net the network to test
    * @return {@code true} if the network can be handled by this assessor
    * @see NetworkTopology#isNaiveBayes(BayesianNetwork)
    */
   public static boolean isApplicable(final BayesianNetwork net) {
      if (net == null || !NetworkTopology.isNaiveBayes(net)) {
          return false;
      }

      for (final Node n : net.getAllNodes()) {
         if (n.getDistributionType() != Node.DistributionType.CPT) {
             return false;
         }

         try {
            n.validateDistribution();
         } catch(IllegalStateException e) {
             return false;
         }
      }

      return true;
   }

   /**
    * The assessor for {@code net}, built over its current CPTs. The model is
    * rebuilt whenever a distribution of the network is updated.
    *
    * @param net the network, naive Bayes, every node its CPT
    * @return the assessor
    * @throws IllegalArgumentException if the network is not naive Bayes or has a
    *                                  non-CPT node
    * @see NaiveBayesModel#of(BayesianNetwork)
    */
   public static NaiveBayesAssessor of(final BayesianNetwork net) {
      return new NaiveBayesAssessor(net);
   }

   private void build() {
      model = NaiveBayesModel.of(net);
      // Bumping the version makes every workspace synced to the previous model invalid.
      modelVersion++;
   }

   @Override
   public NaiveBayesWorkspace newWorkspace() {
      return new NaiveBayesWorkspace(this);
   }

   @Override
   public boolean isInvalid() {
      return isInvalid(defaultWorkspace());
   }

   @Override
   public boolean isInvalid(final QueryWorkspace workspace) {
      return !workingSpace(workspace).isValid(modelVersion);
   }

   private NaiveBayesWorkspace defaultWorkspace() {
      return workingSpace(net.defaultQuery().workspaceFor(this));
   }

   /**
    * Rejects workspaces from another assessor, then brings the workspace to the current model
    * before it is used.
    */
   private NaiveBayesWorkspace workingSpace(final QueryWorkspace workspace) {
      if (!(workspace instanceof NaiveBayesWorkspace) || ((NaiveBayesWorkspace) workspace).getOwner() != this) {
         throw new IllegalArgumentException("This workspace belongs to a different compilation of the network."
                 + " Ask the query for a fresh one after every compile().");
      }
      final NaiveBayesWorkspace nbws = (NaiveBayesWorkspace) workspace;
      nbws.syncTo(model, modelVersion);
      return nbws;
   }

   @Override
   public void updateBeliefs() {
      final NetworkQuery q = net.defaultQuery();
      updateBeliefs(q, q.workspaceFor(this));
   }

   @Override
   public void updateBeliefs(final NetworkQuery query, final QueryWorkspace workspace) {
      final NaiveBayesWorkspace nbws = workingSpace(workspace);
      readEvidenceFromQuery(query, nbws.getQuery());
      nbws.getQuery().query(nbws.getClassPosterior());
      nbws.propagated();
   }

   /**
    * Translates a {@link NetworkQuery}'s observations into the fast query's slots.
    *
    * @param query the network's evidence
    * @param nbq   the per-query slot to fill; it is cleared first
    */
   private void readEvidenceFromQuery(final NetworkQuery query, final NaiveBayesQuery nbq) {
      // Slots are cleared first so evidence from an earlier query does not carry over.
      nbq.clearAll();
      for (final Node n : net.getAllNodes()) {
         if (!query.isObserved(n)) {
             continue; // unobserved: marginalize - leave the slots empty
         }

         final int child = model.childIndex(n.getLabel());
         final double[] like = query.getLikelihood(n);
         // A negative index means the node is not a child, that is, the class node; soft evidence
         // takes precedence over hard evidence.
         if (child < 0) {
            if (like != null) {
                nbq.observeClassSoft(like);
            } else {
                nbq.observeClass(query.getEvidence(n));
            }
         } else {
            if (like != null) {
                nbq.observeSoft(child, like);
            } else {
                nbq.observe(child, query.getEvidence(n));
            }
         }
      }
   }

   @Override
   public void forEachPosterior(final BiConsumer<Node, double[]> sink) {
      forEachPosterior(defaultWorkspace(), sink);
   }

   @Override
   public void forEachPosterior(final QueryWorkspace workspace, final BiConsumer<Node, double[]> sink) {
      final NaiveBayesWorkspace nbws = workingSpace(workspace);
      if (!nbws.isValid(modelVersion)) {
         throw new IllegalStateException("Beliefs are not valid");
      }
      final NaiveBayesQuery q = nbws.getQuery();
      final double[] classBelief = nbws.getClassPosterior();
      final double[] childBelief = nbws.getChildBelief();

      // Zero-probability evidence gives no posterior, so it is reported rather than passing on
      // division results.
      if (q.isImpossible()) {
         throw new InconsistentEvidenceException("The evidence set on this network has probability zero, so there"
            + " is no posterior for any node. Check for contradictory observations.");
      }

      for (final Node n : net.getAllNodes()) {
         final int child = model.childIndex(n.getLabel());
         if (child < 0) {
            // Each sink receives its own array, so changing it does not alter the workspace state.
            sink.accept(n, classBelief.clone());
            continue;
         }
         q.childPosterior(child, classBelief, childBelief);
         final int out = model.childOutcomes(child);
         // The shared child buffer can be longer than this child's outcome count, so only the
         // first out entries are copied.
         final double[] copy = new double[out];
         System.arraycopy(childBelief, 0, copy, 0, out);
         sink.accept(n, copy);
      }
   }

   @Override
   public double getProbabilityOfEvidence() {
      return getProbabilityOfEvidence(defaultWorkspace());
   }

   @Override
   public double getProbabilityOfEvidence(final QueryWorkspace workspace) {
      // Computed through the log value, so very unlikely evidence can underflow to 0.
      return Math.exp(getLogProbabilityOfEvidence(workspace));
   }

   @Override
   public double getLogProbabilityOfEvidence() {
      return getLogProbabilityOfEvidence(defaultWorkspace());
   }

   @Override
   public double getLogProbabilityOfEvidence(final QueryWorkspace workspace) {
      final NaiveBayesWorkspace nbws = workingSpace(workspace);
      if (!nbws.isValid(modelVersion)) {
         throw new IllegalStateException("Beliefs are not valid");
      }
      return nbws.getQuery().logProbabilityOfEvidence();
   }

   @Override
   public void distributionUpdated(final Node n) {
      build();
   }

   @Override
   public void distributionAllUpdated() {
      build();
   }

   @Override
   public void evidenceChanged(final Node n) {
      // Any single change resets the whole default workspace; other workspaces are not touched
      // here.
      evidenceAllChanged();
   }

   @Override
   public void evidenceAllChanged() {
      // recomputed on the next updateBeliefs
      defaultWorkspace().invalidate();
   }
}
