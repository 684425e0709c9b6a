/*
 * Game framework, loaded by Game.start before every module script and then started with
 * init(initCallback). It routes the events RhinoWrapper hands to the script, builds each shot from
 * the ball's events, runs the clock on the bound scoreboard and sends the game events that the
 * session, persistence and sound modules listen to. A module script defines
 * gameInit(settings, callback) and passes its rules to setupGame.
 *
 * Globals bound by Java: scoreboard (Game.scoreboard), console, addEventListener, dispatchEvent,
 * setInterval, setTimeout, cancelInterval, CustomEvent; in the app also setText, setFormatter and
 * setBinding (AbstractShootDelegate).
 */

var game = {
    /** Module abbreviation, learned from the GAME extra of session and UI events. */
    name: null,
    settings: {},
    params: {},
    rules: {},
    handlers: {},
    /** Shots being built, keyed by shot id; a shot is complete with its MAKE event. */
    pending: {},
    /** Completed shots in order, with make, shooter and the measured values. */
    shots: [],
    /** Seconds played; the scoreboard timer counts down from timeLimit when one is set. */
    elapsed: 0,
    timeLimit: 0,
    clock: null,
    started: false,
    ended: false
};

/** The ball event that carries each measured value, and the shot field it fills. */
var SHOT_VALUES = {
    SHOT: 'distance',
    VELOCITY: 'velocity',
    SWISH: 'swish',
    BANK_SHOT: 'bank',
    FLIGHT_TIME: 'flightTime',
    RELEASE_TIME: 'releaseTime',
    DRIBBLE_TIME: 'dribbleTime',
    RELEASE_ANGLE: 'releaseAngle',
    ENTRY_ANGLE: 'entryAngle',
    SHOT_TYPE: 'shotType',
    LOCATION_X: 'x',
    LOCATION_Y: 'y'
};

function log(message) {
    console.log('[game] ' + message);
}

/** Registers fn for an event type; the Java listener is added once per type. */
function on(type, fn) {
    if (!game.handlers[type]) {
        game.handlers[type] = [];
        addEventListener(type, function (e) {
            route(e);
        });
    }
    game.handlers[type].push(fn);
}

/** Each event object is routed once, however many lists RhinoWrapper keeps it in. */
function route(e) {
    if (e.routed) return;
    e.routed = true;
    var handlers = game.handlers[String(e.type)] || [];
    var details = e.details || {};
    if (details.game != null && game.name == null) {
        game.name = String(details.game);
    }
    for (var i = 0; i < handlers.length; i++) {
        handlers[i](details, e);
    }
}

/**
 * Sends a game event to Java. RhinoWrapper turns each key into an upper-case extra
 * (com.miletor.basketball.extra.KEY) and the action into com.miletor.basketball.action.ACTION;
 * every game event carries the module name, which SessionModule requires.
 */
function send(action, values) {
    var details = { action: action, game: String(game.name != null ? game.name : 'NONE') };
    for (var key in values) {
        if (values[key] !== undefined && values[key] !== null) {
            details[key] = values[key];
        }
    }
    dispatchEvent(new CustomEvent(action, details));
}

function number(value, fallback) {
    var n = Number(value);
    return isNaN(n) ? fallback : n;
}

function formatTime(value) {
    var seconds = Math.max(0, Math.floor(number(value, 0)));
    var minutes = Math.floor(seconds / 60);
    seconds = seconds % 60;
    return String(minutes + ':' + (seconds < 10 ? '0' : '') + seconds);
}

/** Scoreboard counters; each write notifies Game and the bound labels. */
function updateScoreboard() {
    var makes = 0;
    for (var i = 0; i < game.shots.length; i++) {
        if (game.shots[i].make) makes++;
    }
    scoreboard.shots = game.shots.length;
    scoreboard.makes = makes;
    scoreboard.misses = game.shots.length - makes;
    scoreboard.homeScore = makes;
}

function tick() {
    if (game.ended || scoreboard.state != scoreboard.IN_GAME) return;
    game.elapsed++;
    if (game.timeLimit > 0) {
        scoreboard.timer = Math.max(0, game.timeLimit - game.elapsed);
        if (game.elapsed >= game.timeLimit) endGame();
    } else {
        scoreboard.timer = game.elapsed;
    }
}

function startClock() {
    if (game.clock == null) game.clock = setInterval(tick, 1000);
}

function stopClock() {
    if (game.clock != null) {
        cancelInterval(game.clock);
        game.clock = null;
    }
}

function startGame() {
    if (game.started || game.ended) return;
    game.started = true;
    scoreboard.state = scoreboard.IN_GAME;
    send('GAME_STARTED', {});
    if (game.rules.onStart) game.rules.onStart();
    startClock();
}

/** Ends once: stops the clock, marks the scoreboard ENDED and reports the score. */
function endGame() {
    if (game.ended) return;
    game.ended = true;
    stopClock();
    scoreboard.state = scoreboard.ENDED;
    send('GAME_ENDED', { score: String(scoreboard.makes), makes: scoreboard.makes, attempts: scoreboard.shots });
}

function shotFor(details) {
    var id = String(details.uuid);
    var shot = game.pending[id];
    if (!shot) {
        shot = { uuid: id };
        game.pending[id] = shot;
    }
    if (details.equipment != null) shot.ball = String(details.equipment);
    if (shot.time == null && details.time != null) shot.time = number(details.time, 0);
    return shot;
}

/** A shot counts only while the game runs; it is classified, confirmed and scored. */
function completeShot(shot) {
    delete game.pending[shot.uuid];
    if (!game.started || game.ended || scoreboard.state != scoreboard.IN_GAME) return;
    shot.points = game.rules.points ? game.rules.points(shot) : 2;
    game.shots.push(shot);
    updateScoreboard();
    send('SHOT_CLASSIFIED', {
        uuid: shot.uuid,
        shooter: shot.shooter,
        ball: shot.ball,
        make: shot.make ? '1' : '0',
        points: String(shot.points),
        distance: shot.distance,
        velocity: shot.velocity,
        swish: shot.swish,
        bank: shot.bank ? '1' : '0',
        flightTime: shot.flightTime,
        releaseTime: shot.releaseTime,
        releaseAngle: shot.releaseAngle,
        entryAngle: shot.entryAngle,
        shotType: shot.shotType,
        x: shot.x != null && shot.y != null ? shot.x : undefined,
        y: shot.x != null && shot.y != null ? shot.y : undefined,
        time: shot.time,
        scoreboard: String(game.elapsed)
    });
    send('SHOT_CONFIRMED', { uuid: shot.uuid, shooter: shot.shooter, make: shot.make ? '1' : '0' });
    if (game.rules.onShot) game.rules.onShot(shot);
    var maxAttempts = number(game.params.maxAttempts, 0);
    if (maxAttempts > 0 && game.shots.length >= maxAttempts) endGame();
}

/**
 * Called by the module's gameInit: keeps the settings and rules, restores a resumed session's
 * clock (params.timer, seconds) and shows the starting time.
 */
function setupGame(settings, rules) {
    game.settings = settings || {};
    game.params = game.settings.params || {};
    game.rules = rules || {};
    game.timeLimit = number(game.params.timeLimit, 0);
    game.elapsed = number(game.params.timer, 0);
    scoreboard.maxTime = game.timeLimit;
    scoreboard.maxAttempts = number(game.params.maxAttempts, 0);
    scoreboard.timeLimit = game.timeLimit;
    scoreboard.timer = game.timeLimit > 0 ? Math.max(0, game.timeLimit - game.elapsed) : game.elapsed;
}

function init(callback) {
    scoreboard.state = scoreboard.NOT_STARTED;
    if (typeof setFormatter == 'function') setFormatter('time', formatTime);
    if (typeof setBinding == 'function') setBinding('timer', 'time');

    on('SESSION_STARTED', function () { startGame(); });
    on('SESSION_RESUMED', function () {
        if (game.ended) return;
        if (!game.started) {
            startGame();
        } else {
            scoreboard.state = scoreboard.IN_GAME;
            startClock();
        }
    });
    on('SESSION_PAUSED', function () {
        if (!game.ended) scoreboard.state = scoreboard.PAUSED;
    });
    on('GAME_END', function () { endGame(); });
    on('SESSION_ENDED_REMOTELY', function () { endGame(); });
    on('SESSION_ENDED', function () {
        game.ended = true;
        stopClock();
    });

    on('SHOT_TAKEN', function (details) {
        var shot = shotFor(details);
        if (details.value != null && String(details.value) != '') shot.shooter = String(details.value);
    });
    for (var type in SHOT_VALUES) {
        (function (field) {
            on(type, function (details) {
                shotFor(details)[field] = number(details.value, undefined);
            });
        })(SHOT_VALUES[type]);
    }
    on('SHOT_CANCELLED', function (details) {
        delete game.pending[String(details.uuid)];
    });
    on('MAKE', function (details) {
        var shot = shotFor(details);
        shot.make = number(details.value, 0) == 1;
        shot.bank = number(shot.bank, 0) == 1;
        completeShot(shot);
    });
    callback(false);
}

/** init reports false (framework ready); gameInit reports true once the module is set up. */
function initCallback(loaded) {
    if (loaded) send('GAME_LOADED', {});
}

/** Game.optionsForPreferenceKey and settingForPreferenceKey defer to these; null lets others answer. */
function _optionsForPreferenceKey(key) {
    return null;
}

/** A plain module parameter (number, text or flag) answers for the preference of the same key. */
function _settingForPreferenceKey(key) {
    var value = game.params[String(key)];
    var type = typeof value;
    return type == 'number' || type == 'string' || type == 'boolean' ? value : null;
}
