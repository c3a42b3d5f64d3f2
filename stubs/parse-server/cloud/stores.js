// Cloud functions of the stores area: store page counters and activity feed, schedule month marks,
// and the rankings of a date range. Each answer is computed from the database with the request's
// session, shaped as the app's callback reads it (integers as JSON integers, dates as Parse dates).

const branchPointer = (id) => ({ __type: 'Pointer', className: 'Branch', objectId: id });

function branchQuery(className, branchId, notDeleted) {
  const q = new Parse.Query(className);
  q.equalTo('branch', branchPointer(branchId));
  if (notDeleted) q.notEqualTo('isDeleted', true);
  return q;
}

// {branchId} -> {Promotions, Notes, Documents, Staff}: the counts the store page's tabs list.
Parse.Cloud.define('getBranchCounts', async (request) => {
  const { branchId } = request.params;
  const opts = { sessionToken: request.user && request.user.getSessionToken() };
  const promotions = new Parse.Query('Promotion');
  promotions.containedIn('branch', [branchPointer(branchId)]);
  promotions.equalTo('open', true);
  const [p, n, d, s] = await Promise.all([
    promotions.count(opts),
    branchQuery('Note', branchId, true).count(opts),
    branchQuery('Document', branchId, true).count(opts),
    branchQuery('Staff', branchId, true).count(opts),
  ]);
  return { Promotions: p, Notes: n, Documents: d, Staff: s };
});

const fullName = (u) => (u ? [u.get('firstName'), u.get('lastName')].filter(Boolean).join(' ') : '');

// What happened at a branch, newest first, 10 rows from `skip`: check-ins and check-outs, notes,
// documents, staff and promotion feedback (Communication).
const ACTIVITY_SOURCES = [
  { className: 'Checkin', type: 'Checkin', include: 'createdBy', title: (o) => `${fullName(o.get('createdBy'))} checked in`.trim() },
  { className: 'Checkout', type: 'Checkout', include: 'createdBy', title: (o) => `${fullName(o.get('createdBy'))} checked out`.trim() },
  { className: 'Note', type: 'Note', notDeleted: true, title: (o) => o.get('description') || '' },
  { className: 'Document', type: 'Document', notDeleted: true, title: (o) => o.get('name') || '' },
  { className: 'Staff', type: 'Staff', notDeleted: true, title: (o) => fullName(o) },
  { className: 'Communication', type: 'Communication', include: 'promotion',
    title: (o) => (o.get('promotion') && o.get('promotion').get('name')) || 'Promotion feedback' },
];
const ACTIVITY_PAGE = 10;

Parse.Cloud.define('getBranchActivity', async (request) => {
  const { branchId } = request.params;
  const skip = request.params.skip || 0;
  const opts = { sessionToken: request.user && request.user.getSessionToken() };
  const lists = await Promise.all(ACTIVITY_SOURCES.map(async (src) => {
    const q = branchQuery(src.className, branchId, src.notDeleted);
    if (src.include) q.include(src.include);
    q.descending('createdAt');
    q.limit(skip + ACTIVITY_PAGE);
    const rows = await q.find(opts);
    return rows.map((o) => ({ TimeStamp: o.createdAt, Object: o.id, Title: src.title(o), Type: src.type }));
  }));
  return [].concat(...lists)
    .sort((a, b) => b.TimeStamp - a.TimeStamp)
    .slice(skip, skip + ACTIVITY_PAGE);
});

// {month (0-based, this year), user} -> {scheduleTargetDayArray: [{day, doesContain}]} for every
// day of the month. The app's day page for date D lists the targets scheduled on D + 1
// (ScheduleTarget.createQuery), so day D is marked when such targets exist.
Parse.Cloud.define('scheduleTargetsForDayForMonth', async (request) => {
  const month = request.params.month;
  const year = new Date().getFullYear();
  const q = new Parse.Query('ScheduleTarget');
  q.equalTo('user', { __type: 'Pointer', className: '_User', objectId: request.params.user });
  q.notEqualTo('isActive', false);
  q.greaterThanOrEqualTo('scheduleDate', new Date(year, month, 2));
  q.lessThan('scheduleDate', new Date(year, month + 1, 2));
  q.limit(1000);
  const targets = await q.find({ useMasterKey: true });
  const marked = new Set(targets.map((t) => {
    const d = t.get('scheduleDate');
    return new Date(d.getFullYear(), d.getMonth(), d.getDate() - 1).getDate();
  }));
  const days = new Date(year, month + 1, 0).getDate();
  const scheduleTargetDayArray = [];
  for (let day = 1; day <= days; day++) {
    scheduleTargetDayArray.push({ day, doesContain: marked.has(day) });
  }
  return { scheduleTargetDayArray };
});

// {selectedRegion, startDate, endDate ("yyyy-MM-dd")} -> the users of the caller's agency ranked by
// score: each user's latest Ranking row created between startDate and the end of endDate. Sorted
// by score, highest first; rank counts from 1.
Parse.Cloud.define('GetRankForDateForApp', async (request) => {
  const { startDate, endDate } = request.params;
  const [sy, sm, sd] = startDate.split('-').map(Number);
  const [ey, em, ed] = endDate.split('-').map(Number);
  const q = new Parse.Query('Ranking');
  q.greaterThanOrEqualTo('createdAt', new Date(sy, sm - 1, sd));
  q.lessThan('createdAt', new Date(ey, em - 1, ed + 1));
  if (request.user) {
    await request.user.fetch({ useMasterKey: true });
    if (request.user.get('agency')) q.equalTo('agency', request.user.get('agency'));
  }
  q.include('user');
  q.descending('createdAt');
  q.limit(1000);
  const rows = await q.find({ useMasterKey: true });
  const latest = new Map();
  for (const r of rows) {
    const u = r.get('user');
    if (u && !latest.has(u.id)) latest.set(u.id, r);
  }
  return [...latest.values()]
    .sort((a, b) => (b.get('score') || 0) - (a.get('score') || 0))
    .map((r, i) => {
      const u = r.get('user');
      const photo = u.get('profilePhoto');
      const entry = { userId: u.id, user: fullName(u) || u.get('username'), rank: i + 1, score: r.get('score') || 0 };
      if (photo) entry.profilePhoto = photo.url();
      return entry;
    });
});
