// Surveys area: scorecards, the stores of a scorecard, answers, compliance and completion.
// Data: Scorecard {name, agency, principle, range (days a survey instance stays current), branches
// [Branch ids], scorecardCode ("0" field users, "2" black-ops)}; ScorecardCategory {scorecard, name,
// position}; ScorecardQuestion {scorecard, category, name, position, principleAsset, parentAnswer
// (set on the follow-up questions of a DECISION answer)}; ScorecardAnswer {question, scorecard, type,
// value, prompt, symbol, position, requiresPhoto}; ScorecardBranchInstance and ScorecardBranchAnswer
// as the app saves them (a new answer row per save, never updated).
const opts = { useMasterKey: true };
const ptr = (className, id) => Parse.Object.extend(className).createWithoutData(id);
const byPos = (a, b) => (a.get('position') || 0) - (b.get('position') || 0);

// Active branches the user works at (user or users), or all active agency branches for black-ops.
async function userBranches(user, blackOps) {
  let q;
  if (blackOps) {
    q = new Parse.Query('Branch').equalTo('agency', user.get('agency'));
  } else {
    q = Parse.Query.or(new Parse.Query('Branch').equalTo('user', user), new Parse.Query('Branch').equalTo('users', user));
  }
  return q.notEqualTo('active', false).include('retailer').ascending('Name').limit(1000).find(opts);
}

async function getUser(req, userId) {
  if (userId) return new Parse.Query(Parse.User).get(userId, opts);
  if (req.user) return req.user;
  throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'no user');
}

// The scorecard's branches among the user's, sorted by name.
async function scorecardBranches(p, req) {
  const user = await getUser(req, p.userId);
  const scorecard = await new Parse.Query('Scorecard').get(p.scorecardId, opts);
  const ids = scorecard.get('branches') || [];
  const blackOps = p.isBlackOps === true || user.get('userType') === 'BLACKOPS-USER';
  return (await userBranches(user, blackOps)).filter((b) => ids.includes(b.id));
}

// Top-level questions of a scorecard (follow-up questions of a decision are not counted).
async function topQuestions(scorecard) {
  const qs = await new Parse.Query('ScorecardQuestion').equalTo('scorecard', scorecard)
    .include('principleAsset').limit(1000).find(opts);
  return qs.filter((q) => !q.get('parentAnswer'));
}

// The current instance: the newest one of the user for scorecard and branch, created within the
// scorecard's range of days (any age when the scorecard has no range).
async function currentInstance(scorecard, branchId, user) {
  const q = new Parse.Query('ScorecardBranchInstance').equalTo('scorecard', scorecard)
    .equalTo('branch', ptr('Branch', branchId)).descending('createdAt');
  if (user) q.equalTo('createdBy', user);
  const range = scorecard.get('range');
  if (range) q.greaterThanOrEqualTo('createdAt', new Date(Date.now() - range * 86400000));
  return q.first(opts);
}

// Current answers of an instance, oldest first: the newest row per (question, answer), and for
// RADIO/DECISION questions only the newest row of the question (one choice per question).
async function currentAnswers(instance) {
  if (!instance) return [];
  const rows = await new Parse.Query('ScorecardBranchAnswer').equalTo('scorecardBranchInstance', instance)
    .include('scorecardAnswer.type').include('scorecardQuestion').descending('createdAt').limit(1000).find(opts);
  const seen = new Set();
  const out = [];
  for (const r of rows) {
    const answer = r.get('scorecardAnswer');
    const question = r.get('scorecardQuestion');
    if (!answer || !question) continue;
    const type = answer.get('type') && answer.get('type').get('value');
    const key = type === 'RADIO' || type === 'DECISION' ? question.id : question.id + '/' + answer.id;
    if (seen.has(key)) continue;
    seen.add(key);
    out.push(r);
  }
  return out.reverse();
}

function answeredCount(answers, questions) {
  const ids = new Set(questions.map((q) => q.id));
  return new Set(answers.map((a) => a.get('scorecardQuestion').id).filter((id) => ids.has(id))).size;
}

// [{question, answers}] of the given questions, answers ordered and with their type.
async function questionBundles(questions) {
  const answers = await new Parse.Query('ScorecardAnswer').containedIn('question', questions)
    .include('type').limit(1000).find(opts);
  return questions.sort(byPos).map((question) => ({
    question,
    answers: answers.filter((a) => a.get('question').id === question.id).sort(byPos),
  }));
}

Parse.Cloud.define('getScorecardsForUserTest', async (req) => {
  const p = req.params;
  const user = await getUser(req, p.userId);
  const blackOps = p.scorecardCode === '2';
  const ids = new Set((await userBranches(user, blackOps)).map((b) => b.id));
  const limit = p.limit || 10;
  const scorecards = await new Parse.Query('Scorecard').equalTo('agency', ptr('Agency', p.agencyId))
    .equalTo('scorecardCode', p.scorecardCode || '0').include('principle').ascending('name').limit(1000).find(opts);
  const mine = scorecards.filter((s) => (s.get('branches') || []).some((id) => ids.has(id)));
  return {
    scorecards: mine.slice((p.skip || 0) * limit, ((p.skip || 0) + 1) * limit).map((s) => ({
      scorecardId: s.id,
      scorecardName: s.get('name'),
      logo: (s.get('principle') && s.get('principle').get('thumbnail')) || '',
      storeNumber: (s.get('branches') || []).filter((id) => ids.has(id)).length,
    })),
  };
});

Parse.Cloud.define('getBranchesForScorecardForUser', async (req) => {
  const p = req.params;
  const skip = p.skip || 0;
  return { branches: (await scorecardBranches(p, req)).slice(skip, skip + (p.limit || 20)) };
});

// Case-insensitive match on the branch name, its retailer's name or its address.
Parse.Cloud.define('searchBranchesForScorecardForUser', async (req) => {
  const s = String(req.params.searchString || '').toLowerCase();
  const hit = (v) => String(v || '').toLowerCase().includes(s);
  const branches = await scorecardBranches(req.params, req);
  return {
    results: branches.filter((b) => hit(b.get('Name')) || hit(b.get('address'))
      || (b.get('retailer') && hit(b.get('retailer').get('Name')))),
  };
});

// Per branch: how many of the scorecard's questions the current instance answers.
Parse.Cloud.define('getBranchSurveyComplianceNew', async (req) => {
  const scorecard = await new Parse.Query('Scorecard').get(req.params.scorecardId, opts);
  const questions = await topQuestions(scorecard);
  const branchStatusArray = [];
  for (const id of req.params.branches || []) {
    const answers = await currentAnswers(await currentInstance(scorecard, id, req.user));
    branchStatusArray.push({ id, count: answeredCount(answers, questions) });
  }
  return { branchStatusArray, totalQuestionCount: questions.length };
});

// Per branch: how many completed surveys (instances) of the scorecard the store has.
Parse.Cloud.define('getBranchSurveyCompleteCount', async (req) => {
  const scorecard = ptr('Scorecard', req.params.scorecardId);
  const branchCompleteArray = [];
  for (const id of req.params.branches || []) {
    const count = await new Parse.Query('ScorecardBranchInstance').equalTo('scorecard', scorecard)
      .equalTo('branch', ptr('Branch', id)).equalTo('isComplete', true).count(opts);
    branchCompleteArray.push({ id, count });
  }
  return { branchCompleteArray };
});

Parse.Cloud.define('getScoreCardDataNew', async (req) => {
  const scorecard = await new Parse.Query('Scorecard').get(req.params.scorecardId, opts);
  const categories = await new Parse.Query('ScorecardCategory').equalTo('scorecard', scorecard)
    .ascending('position').limit(1000).find(opts);
  const questions = await topQuestions(scorecard);
  const bundles = await questionBundles(questions);
  const instance = await currentInstance(scorecard, req.params.branchId, req.user);
  const ids = new Set(questions.map((q) => q.id));
  return {
    scorecard: categories.map((category) => ({
      category,
      questions: bundles.filter((b) => b.question.get('category').id === category.id),
    })),
    scorecardBranchInstance: instance || 'stop',
    scorecardBranchAnswers: (await currentAnswers(instance)).filter((a) => ids.has(a.get('scorecardQuestion').id)),
  };
});

// Share of the scorecard's questions answered in the instance, in whole percent; -1 without score.
Parse.Cloud.define('getSurveyCompletionInfo', async (req) => {
  const instance = await new Parse.Query('ScorecardBranchInstance').include('scorecard')
    .get(req.params.scorecardBranchInstanceId, opts).catch(() => null);
  if (!instance || !instance.get('scorecard')) return { completionPercentage: -1 };
  const questions = await topQuestions(instance.get('scorecard'));
  if (questions.length === 0) return { completionPercentage: -1 };
  const answered = answeredCount(await currentAnswers(instance), questions);
  return { completionPercentage: Math.round((100 * answered) / questions.length) };
});

Parse.Cloud.define('getScorecardBranchInstance', async (req) => {
  const scorecard = await new Parse.Query('Scorecard').get(req.params.scorecardId, opts);
  const instance = await currentInstance(scorecard, req.params.branchId, req.user);
  return { scorecardBranchInstance: instance || 'none' };
});

Parse.Cloud.define('getCountOfChildQuestions', async (req) => {
  const count = await new Parse.Query('ScorecardQuestion')
    .equalTo('parentAnswer', ptr('ScorecardAnswer', req.params.answerId)).count(opts);
  return { childrenExist: count > 0 };
});

// The follow-up questions of a decision answer, shown in the parent question's category; the
// current instance is created when the user has none yet.
Parse.Cloud.define('getQuestionsByDecision', async (req) => {
  const p = req.params;
  const scorecard = await new Parse.Query('Scorecard').include('principle').get(p.scorecardId, opts);
  const answer = await new Parse.Query('ScorecardAnswer').include('question').get(p.answerId, opts);
  const children = await new Parse.Query('ScorecardQuestion').equalTo('parentAnswer', answer)
    .include('principleAsset').limit(1000).find(opts);
  const category = await new Parse.Query('ScorecardCategory').include('scorecard')
    .get(p.categoryId || answer.get('question').get('category').id, opts);
  let instance = await currentInstance(scorecard, p.branchId, req.user);
  if (!instance) {
    instance = new Parse.Object('ScorecardBranchInstance');
    instance.set({ scorecard, branch: ptr('Branch', p.branchId), isComplete: false });
    if (req.user) instance.set('createdBy', req.user);
    await instance.save(null, opts);
  }
  instance = await new Parse.Query('ScorecardBranchInstance').include('branch.retailer').get(instance.id, opts);
  const principle = p.principleId
    ? await new Parse.Query('Principle').get(p.principleId, opts) : scorecard.get('principle');
  const ids = new Set(children.map((q) => q.id));
  return {
    scorecard: [{ category, questions: await questionBundles(children) }],
    scorecardBranchInstance: instance,
    principle,
    scorecardBranchAnswers: (await currentAnswers(instance)).filter((a) => ids.has(a.get('scorecardQuestion').id)),
  };
});

// Scorecards of the user's agency that list the branch (or any of the user's branches).
Parse.Cloud.define('getSurveysForBranch', async (req) => {
  const user = await getUser(req, req.params.userId);
  const ids = req.params.branchId ? [req.params.branchId] : (await userBranches(user, false)).map((b) => b.id);
  const scorecards = await new Parse.Query('Scorecard').equalTo('agency', user.get('agency'))
    .include('principle').ascending('name').limit(1000).find(opts);
  return scorecards.filter((s) => (s.get('branches') || []).some((id) => ids.includes(id)));
});
