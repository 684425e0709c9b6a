/*
 * Step-based practice, used by the practices players build (GameModule2 from a Practice) and by
 * modules that list steps. params.steps holds one spot per step: limit is how many shots count
 * there and type what counts (0 attempts, 1 makes, 2 swishes). SPOT_PROGRESS reports the counter,
 * NEXT_SPOT the step reached, and SPOTS_COMPLETED then ends the game after the last step.
 * params.timeLimit (seconds), when set, ends the practice early; params.feedback adds shot tips.
 */

var practice = {
    steps: [],
    step: 0,
    counter: 0
};

/** A swish is reported as a likelihood; above one half counts. */
function countsForStep(spot, shot) {
    var type = number(spot.type, 0);
    if (type == 1) return shot.make;
    if (type == 2) return shot.make && number(shot.swish, 0) > 0.5;
    return true;
}

/** With params.feedback, an entry angle outside 40 to 50 degrees gets a tip to go higher or lower. */
function giveFeedback(shot) {
    var angle = number(shot.entryAngle, NaN);
    if (isNaN(angle) || (angle >= 40 && angle <= 50)) return;
    send('SHOT_FEEDBACK', { uuid: shot.uuid, type: 'entry_angle', direction: angle < 40 ? 'higher' : 'lower', value: angle });
}

function startStep(index) {
    practice.step = index;
    practice.counter = 0;
    send('NEXT_SPOT', { step: index });
}

function gameInit(settings, callback) {
    setupGame(settings, {
        onStart: function () {
            startStep(0);
        },
        onShot: function (shot) {
            if (game.params.feedback === true) giveFeedback(shot);
            var spot = practice.steps[practice.step];
            if (!spot) return;
            if (!countsForStep(spot, shot)) return;
            practice.counter++;
            send('SPOT_PROGRESS', { step: practice.step, counter: practice.counter });
            if (practice.counter < number(spot.limit, 0)) return;
            if (practice.step + 1 < practice.steps.length) {
                startStep(practice.step + 1);
            } else {
                send('SPOTS_COMPLETED', {});
                endGame();
            }
        }
    });
    practice.steps = game.params.steps || [];
    if (practice.steps.length == 0) {
        log('practice has no steps');
    }
    callback(true);
}
